package app.handlers

import android.content.Context
import android.os.Looper
import app.collections.DateUtils
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.model.Container
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.Navigation
import http.HttpClient
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The app's model, database and the handlers under test, joined the way HandlerRegistry joins
 * them (its folders, one broadcast to every handler in order, register), while HandlerRegistry
 * itself is not yet in the build. InterfaceHandler talks to the stand-in server at serverUrl.
 */
class HandlerChain(val context: Context, serverUrl: String, vararg kinds: String) : DataSource {
    val model = MainViewModel()
    val database = DatabaseHelper(context)
    val handlers = ArrayList<ContentController>()

    init {
        DateUtils.directoryContent = File(context.filesDir, "content")
        DateUtils.directoryProjects = File(DateUtils.directoryContent, "projects")
        DateUtils.directoryFiles = File(DateUtils.directoryContent, "files")
        DateUtils.directoryShares = File(context.filesDir, "shares")
        listOf(DateUtils.directoryProjects, DateUtils.directoryFiles, DateUtils.directoryShares).forEach { it.mkdirs() }
        for (kind in kinds) {
            handlers.add(when (kind) {
                "files" -> FilesHandler(model, database, context, this)
                "content" -> ContentSyncController(model, database, context, this)
                "user" -> UserFlowPresenter(model, database, context, this)
                else -> InterfaceHandler(model, database, context, this)
            })
        }
        HttpClient.serverUrl = serverUrl
        handlers.forEach { it.register() }
    }

    /** Runs the main looper (the 250 ms batching, the replies) until the condition holds. */
    fun runUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    override fun attachItem(item: Container, isCurrent: Boolean) = handlers.forEach { it.attachItem(item, isCurrent) }
    override fun releaseItem(item: Container, isCurrent: Boolean) = handlers.forEach { it.releaseItem(item, isCurrent) }
    override fun cancelItem(item: Container, isCurrent: Boolean) = handlers.forEach { it.cancelItem(item, isCurrent) }
    override fun initItem(item: Container, isCurrent: Boolean) = handlers.forEach { it.initItem(item, isCurrent) }
    override fun enqueueItem(item: Container, isCurrent: Boolean) = handlers.forEach { it.enqueueItem(item, isCurrent) }
    override fun dispatchCommand(item: Container, request: Any?, isCurrent: Boolean) = handlers.any { it.dispatchCommand(item, request, isCurrent) }
    override fun navigate(navigation: Navigation) = handlers.forEach { it.navigate(navigation) }
    override fun confirmChange(destructive: Boolean): Boolean? = handlers.firstNotNullOfOrNull { it.confirmChange(destructive) }
    override fun <T : Container> addItem(newItem: T): T = newItem.also { item -> handlers.forEach { it.addItem(item) } }
    override fun removeItem(item: Container?) = handlers.forEach { it.removeItem(item) }
}
