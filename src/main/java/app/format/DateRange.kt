/*
 * Formats the project's start and end in the default locale's medium date style.
 */
package app.format

import com.alsator.template.valueObjects.ContainerProject
import java.text.DateFormat

/** The project's days, "start - end", or the one day; null without a start. */
val ContainerProject.dateRange: String?
    get() {
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val start = format.format(startsOn ?: return null)
        val end = endsOn?.let { format.format(it) }
        // The days are compared as text, so an end on the start's day shows that day alone.
        return if (end == null || end == start) start else "$start - $end"
    }
