/*
 * Declares the callbacks through which containers are attached, initialised, enqueued, cancelled
 * and released, commands dispatched, navigation requested and items added or removed.
 */
package app.handlers

import app.model.Container
import com.alsator.template.valueObjects.Navigation

interface DataSource {
	fun attachItem(item: Container, isCurrent: Boolean)
	fun releaseItem(item: Container, isCurrent: Boolean)
	fun cancelItem(item: Container, isCurrent: Boolean)
	fun initItem(item: Container, isCurrent: Boolean)
	fun enqueueItem(item: Container, isCurrent: Boolean)
	fun dispatchCommand(item: Container, request: Any?, checkOnly: Boolean): Boolean
	fun navigate(navigation: Navigation)
	fun confirmChange(destructive: Boolean): Boolean?
	fun <T : Container> addItem(newItem: T): T
	/**
	 * Both bind and prepare fall back to addItem unless an implementation overrides them.
	 */
	fun <T : Container> bind(newItem: T): T = addItem(newItem)
	fun <T : Container> prepare(newItem: T): T = addItem(newItem)
	fun removeItem(item: Container?)
}
