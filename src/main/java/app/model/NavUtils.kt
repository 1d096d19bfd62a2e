/*
 * Each notifyPropertyChanged reaches the registered observers first, then the property-change path
 * with null old and new values, so listeners learn only the key.
 */
package app.model

import app.data.ObservableBase
import java.beans.PropertyChangeEvent

/**
 * The observable base of the view model: observers hear each changed key, and so do the
 * property-change listeners.
 */
open class NavUtils : ObservableBase() {
    private val observers = ArrayList<Observer>()

    fun addObserver(observer: Observer) {
        // Duplicates are ignored, so an observer added twice is notified once.
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun notifyPropertyChanged(key: String?) {
        // The copy lets an observer remove itself while it is being notified.
        observers.toList().forEach { it.onModelChanged(this, key) }
        propertyChange(PropertyChangeEvent(this, key, null, null))
    }

    interface Observer {
        fun onModelChanged(observable: NavUtils, key: String?)
    }

    companion object {
        @JvmStatic
        fun notifyChange(model: NavUtils, key: String?) = model.notifyPropertyChanged(key)
    }
}
