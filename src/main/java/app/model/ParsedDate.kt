package app.model

import java.util.Date

/**
 * A point in time read from the content, and whether it carried a time of day.
 */
class ParsedDate(val date: Date, val containsTime: Boolean)
