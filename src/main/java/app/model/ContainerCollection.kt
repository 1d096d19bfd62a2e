/*
 * An ArrayList whose single add, indexed add and remove(element) notify listeners after the list
 * has changed. addAll, removeAt and moveToFront change the list without telling anyone.
 */
package app.model

/**
 * A list that tells its listeners of each element added and removed.
 */
open class ContainerCollection<T> : ArrayList<T>() {
    val listeners: MutableList<Listener<T>> = ArrayList()

    override fun add(element: T): Boolean {
        super.add(element)
        // Listeners are copied first, so a callback may add or remove listeners without a
        // ConcurrentModificationException.
        listeners.toList().forEach { it.onItemAdded(this, element) }
        return true
    }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        listeners.toList().forEach { it.onItemAdded(this, element) }
    }

    override fun remove(element: T): Boolean {
        // An absent element sends no event and returns false.
        if (!super.remove(element)) return false
        listeners.toList().forEach { it.onItemRemoved(this, element) }
        return true
    }

    /** Moves an element to the head of the list without telling the listeners. */
    fun moveToFront(element: T) {
        // If the element was absent, it is still inserted at the front.
        super.remove(element)
        super.add(0, element)
    }

    interface Listener<T> {
        fun onItemAdded(collection: ContainerCollection<T>, element: T)
        fun onItemRemoved(collection: ContainerCollection<T>, element: T)
    }
}
