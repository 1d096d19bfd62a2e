/*
 * Keeps the top of the stack at the list's end; push and pop notify after the list has changed.
 */
package app.model

/**
 * The screen stack: push and pop tell the listeners.
 */
open class ContainerStack<T> : ArrayList<T>() {
    val listeners: MutableList<Listener<T>> = ArrayList()

    fun push(element: T) {
        add(element)
        // The copy lets a listener unregister itself during the callback.
        listeners.toList().forEach { it.onElementPushed(this, element) }
    }

    fun pop(): T? {
        // An empty stack returns null and tells no one.
        val element = removeLastOrNull() ?: return null
        listeners.toList().forEach { it.onElementPopped(this, element) }
        return element
    }

    fun peek(): T? = lastOrNull()

    interface Listener<T> {
        fun onElementPushed(stack: ContainerStack<T>, element: T)
        fun onElementPopped(stack: ContainerStack<T>, element: T)
    }
}
