/*
 * Collects a notification's parts in fields and hands them to NotificationCompat.Builder when
 * build is called. Only the template's icon, tickerText, defaults and flags are read, and its
 * defaults and flags are also merged into the built notification.
 */
package notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Builds a notification with NotificationCompat from fields: the icon, ticker, defaults and flags
 * go on the `notification` template, the texts and the tap intent on their own fields.
 */
class NotificationBuilder(private val context: Context, var channelId: String) {
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var contentIntent: PendingIntent? = null
    private var style: NotificationCompat.Style? = null
    private var autoCancel = false

    fun setStyle(style: NotificationCompat.Style?) {
        this.style = style
    }

    fun setAutoCancel(autoCancel: Boolean) {
        this.autoCancel = autoCancel
    }

    fun build(): Notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setTicker(notification.tickerText)
        .setDefaults(notification.defaults)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setContentIntent(contentIntent)
        .setStyle(style)
        .setAutoCancel(autoCancel)
        .build()
        .apply {
            // Or-ing keeps the flags the builder set, such as the one autoCancel sets, and adds
            // the template's own.
            defaults = defaults or notification.defaults
            flags = flags or notification.flags
        }

    companion object {
        /** Cuts a text to 5120 characters, as NotificationCompat does. */
        fun limitLength(text: CharSequence?): CharSequence? =
            if ((text != null) && (text.length > 5120)) text.subSequence(0, 5120) else text
    }
}
