package iterables

import app.collections.ListWrapperBase

/**
 * Open for subclassing, and adds nothing to ListWrapperBase.
 */
open class ListWrapper: ListWrapperBase()
