/*
 * Builds and posts a system notification from a map of strings. The keys "title" and "text" become
 * the shown content. Every other key is copied as an extra onto an Intent that opens MainActivity.
 * A null or empty map posts nothing. notificationId rises by one per posted notification and
 * serves as both its notification id and its PendingIntent request code. From Oreo on, the channel
 * is created when it is missing.
 */
package app.inbox.text

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dgtl.obermark.R
import com.alsator.template.MainActivity
import notification.BigTextStyle
import notification.NotificationBuilder

object NotificationHelper {
    var notificationId: Int = 1

    fun show(context: Context, extras: Map<String, String>?) {
        if (extras == null || extras.isEmpty()) {
            return
        }

        val channelId = context.getResources().getString(R.string.default_notification_channel_id)
        val activityIntent = Intent(context, MainActivity::class.java)
        var title: String? = null
        var text: String? = null
        // Keys other than title and text go to the launch intent only and are not shown.
        for(key in extras.keys) {
            if(key == "title") {
                title = extras[key] as String?
            } else if(key == "text") {
                text = extras[key] as String?
            } else {
                activityIntent.putExtra(key, extras[key] as String?)
            }
        }

        // Before Oreo, a missing title falls back to the app name. From Oreo on, a null title
        // stays null.
        if(title == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            title = context.getResources().getString(R.string.app_name)
        }

        // Each notification's id is its request code, so each keeps a PendingIntent with its own
        // extras.
        val pendingIntentFlags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(context, notificationId, activityIntent, pendingIntentFlags)
        val notificationBuilder = NotificationBuilder(context, channelId)
        val notification = notificationBuilder.notification
        notification.icon = R.mipmap.ic_notification
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(title)
        notificationBuilder.contentText = NotificationBuilder.limitLength(text)
        notification.tickerText = NotificationBuilder.limitLength(text)
        val textStyle = BigTextStyle()
        textStyle.bigText = NotificationBuilder.limitLength(text)
        notificationBuilder.setStyle(textStyle)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.contentIntent = pendingIntent
        // DEFAULT_ALL asks for the default sound, vibration and lights. FLAG_SHOW_LIGHTS is then
        // added to the existing flags.
        notification.defaults = Notification.DEFAULT_ALL
        notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The lookup returns null until a channel with this id has been created.
            val channel: NotificationChannel? = notificationManager.getNotificationChannel(channelId)
            if (channel == null) {
                notificationManager.createNotificationChannel(NotificationChannel(channelId, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
            }
            if(channel != null) {
                notificationBuilder.channelId = channelId
            }
        }

        notificationManager.notify(notificationId++, notificationBuilder.build())
    }
}
