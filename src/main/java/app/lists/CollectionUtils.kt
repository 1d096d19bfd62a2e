/*
 * Both helpers return a new mutable list holding the given list's elements in order.
 */
package app.lists

object CollectionUtils {
    fun <T> mutableCopy(list: List<T>): MutableList<T> = list.toMutableList()
    fun <T> readOnlyCopy(list: List<T>): MutableList<T> = ArrayList(list)
}
