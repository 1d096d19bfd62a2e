/*
 * Formats a message date with the short date and time styles of the default locale; a null date
 * stays null.
 */
package app.collections

import android.content.Context
import java.text.DateFormat
import java.util.Date

/** Dates of messages, in the device's locale. */
object DateFormatHelper {
    fun formatDate(context: Context, date: Date?): String? =
        date?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(it) }
}
