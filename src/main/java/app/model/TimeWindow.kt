package app.model

import java.util.Date

/**
 * A point in time read from the content, and whether it carried a time of day.
 */
class TimeWindow(val date: Date, val containsTime: Boolean) {
    val value: Date get() = date
    val start: Date get() = date
    val time: Date get() = date
}
