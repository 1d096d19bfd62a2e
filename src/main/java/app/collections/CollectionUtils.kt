package app.collections

import androidx.lifecycle.j_2
import factory.ObjectFactory

class CollectionUtils() : ObjectFactory {
    constructor(variant: Int) : this()

    override fun create(): Any {
        return ArrayList<Any?>()
    }

    companion object {
        @JvmField
        val EMPTY_ARRAY = arrayOfNulls<Any>(0)

        /**
         * Writes the short class name, '{' and the identity hash in hex. For example, hash 255
         * gives "ff".
         */
        @JvmStatic
        fun appendObjectInfo(obj: j_2?, builder: StringBuilder) {
            if (obj == null) {
                builder.append("null")
                return
            }
            var name = obj.javaClass.simpleName
            run {
                // Anonymous classes have an empty simpleName, so the name after the last dot of
                // the full name is used instead.
                if (name.length > 0) {
                    return@run
                }
                name = obj.javaClass.name
                run {
                    val lastDot = name.lastIndexOf('.')
                    run {
                        if (lastDot > 0) {
                            val start = lastDot + 1
                            name = name.substring(start)
                        }
                    }
                }
            }
            builder.append(name)
            builder.append('{')
            builder.append(Integer.toHexString(System.identityHashCode(obj)))
        }

        /**
         * Copies by iterating instead of trusting size, so the result holds exactly what the
         * iterator yielded. An empty collection returns the shared EMPTY_ARRAY.
         */
        @JvmStatic
        fun toObjectArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            if (size == 0) {
                return EMPTY_ARRAY
            }
            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                return EMPTY_ARRAY
            }
            var result = arrayOfNulls<Any?>(size)
            var i = 0
            while (true) {
                result[i++] = iterator.next()
                if (i >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection yielded more elements than its size: grow by about half
                    var newSize = (i * 3 + 1) ushr 1
                    // newSize is not above i only when i * 3 + 1 overflows. Growth is then capped
                    // at Int.MAX_VALUE - 2, and throws once i has reached that cap. For example, i
                    // = 10 gives 15.
                    if (newSize <= i) {
                        if (i >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // The iterator ended before size elements, so trim to the count actually read.
                    return result.copyOf(i)
                }
            }
        }

        /**
         * Fills the caller's array when it is large enough. Otherwise it allocates one of the same
         * component type. When the caller's array has room, a null is written right after the last
         * element.
         */
        @JvmStatic
        fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                }
                return array
            }
            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                if (array.size > 0) {
                    array[0] = null
                }
                return array
            }
            @Suppress("UNCHECKED_CAST")
            var result: Array<Any?> = if (size <= array.size) {
                array
            } else {
                // Reflection keeps the runtime component type of array, so the result can still be
                // cast to the caller's array type.
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            }
            var i = 0
            while (true) {
                result[i++] = iterator.next()
                if (i >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection yielded more elements than its size: grow by about half
                    var newSize = (i * 3 + 1) ushr 1
                    if (newSize <= i) {
                        if (i >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    if (result === array) {
                        // Mark the end of the copied elements in the caller's array
                        array[i] = null
                        return array
                    }
                    return result.copyOf(i)
                }
            }
        }
    }
}
