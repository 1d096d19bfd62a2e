/*
 * Formats times in the default locale's short time style.
 */
package app.collections

import com.alsator.template.valueObjects.ContainerSession
import java.text.DateFormat

/** A session's time of day, "start - end", or null when its start carries no time. */
object SessionFormatter {
    fun formatTimeRange(session: ContainerSession): String? {
        val start = session.startsOn ?: return null
        if (!start.containsTime) return null
        val format = DateFormat.getTimeInstance(DateFormat.SHORT)
        // A missing end, or one without a time, gives the start alone, such as "9:00" instead of
        // "9:00 - 10:30".
        val end = session.endsOn?.takeIf { it.containsTime } ?: return format.format(start.date)
        return format.format(start.date) + " - " + format.format(end.date)
    }
}
