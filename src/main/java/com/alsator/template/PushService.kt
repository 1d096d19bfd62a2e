/*
 * Shows a notification built from the data payload of each incoming push message, and ignores new
 * registration tokens.
 */
package com.alsator.template

import app.inbox.text.NotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotificationHelper.show(this, remoteMessage.data)
    }
}
