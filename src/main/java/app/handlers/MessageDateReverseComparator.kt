/*
 * Orders ContainerMessage values by sentAt, with the dates swapped relative to
 * MessageDateComparator, giving the reverse order.
 */
package app.handlers

import app.collections.AppUtils
import com.alsator.template.valueObjects.ContainerMessage
import java.util.Comparator

class MessageDateReverseComparator<T> : Comparator<Any?> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        return AppUtils.compare((rhs as ContainerMessage).sentAt!!, (lhs as ContainerMessage).sentAt!!)
    }
}
