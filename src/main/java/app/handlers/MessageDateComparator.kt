/*
 * Orders ContainerMessage values by sentAt through AppUtils.compare, passing the two dates in
 * argument order.
 */
package app.handlers

import app.collections.AppUtils
import com.alsator.template.valueObjects.ContainerMessage
import java.util.Comparator

class MessageDateComparator<T> : Comparator<Any?> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        // Any other argument type throws ClassCastException, and a null sentAt throws
        // NullPointerException.
        return AppUtils.compare((lhs as ContainerMessage).sentAt!!, (rhs as ContainerMessage).sentAt!!)
    }
}
