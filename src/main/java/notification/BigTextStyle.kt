/*
 * Setting bigText stores the value and passes it on to the style's bigText call.
 */
package notification

import androidx.core.app.NotificationCompat

/** NotificationCompat's big text style, with the text set as a field. */
class BigTextStyle : NotificationCompat.BigTextStyle() {
    var bigText: CharSequence? = null
        set(value) {
            field = value
            bigText(value)
        }
}
