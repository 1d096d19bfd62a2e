package iterables

import sources.IterableSource

class IterableWrapper(val source: IterableSource): Iterable<Any?> {
    //region Methods (Iterable)
    override fun iterator(): Iterator<Any?> {
        // Each call asks the source for a new iterator.
        return source.iterator()
    }
    //endregion
}
