/*
 * Tests push handling along two paths. On the token path, the test calls
 * PushTokenListener.onSuccess with the app's single PushPermissionHandler and waits for the server
 * to store the token under the signed-in user. On the message path, a PushService built by
 * Robolectric receives RemoteMessage bundles and must post notifications. Each notification's
 * content intent has to target MainActivity and carry the message's own session extra.
 */
package com.alsator.template

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import app.AppRun
import app.handlers.PushPermissionHandler
import app.handlers.PushTokenListener
import com.dgtl.obermark.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Push: the token is registered once push is allowed; a message shows a notification that opens the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushTest {
    private val app = AppRun()

    @After
    fun stop() = app.stop()

    @Test
    fun tokenIsRegisteredAndAMessageShowsANotificationThatOpensTheApp() {
        // Signs in with push allowed, which the token step below relies on.
        app.signIn(allowPush = true)

        // Firebase hands the token to the app's listener (the host has no Google Play services).
        PushTokenListener(app.activity._controller.handlers.filterIsInstance<PushPermissionHandler>().single()).onSuccess("token-1")
        app.runUntil { app.server.state.pushTokens.isNotEmpty() }
        // Read under the state's lock, and single fails if the token was stored more than once.
        val registered = synchronized(app.server.state) { app.server.state.pushTokens.values.single() }
        // The stored record pairs the token with user 1, the signed-in user.
        assertEquals("token-1" to 1, registered.getString("Token") to registered.getInt("UserId"))

        // A push message, as Firebase delivers it to the app's messaging service.
        val data = Bundle().apply { putString("title", "Doors open"); putString("text", "Hall A opens at 9:00."); putString("session", "session-opening") }
        // The RemoteMessage is built straight from a Bundle whose string keys become its data.
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        val manager = app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Doors open", shadowOf(notification).contentTitle.toString())
        assertEquals("Hall A opens at 9:00.", shadowOf(notification).contentText.toString())
        // The notification uses the channel named by the app's default channel resource.
        assertEquals(app.activity.getString(R.string.default_notification_channel_id), notification.channelId)
        val tap = shadowOf(notification.contentIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
        assertEquals("session-opening", tap.savedIntent.getStringExtra("session"))
    }

    @Test
    fun eachNotificationOpensTheAppWithItsOwnMessage() {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // Two messages in a row check that the second notification does not take over the first
        // one's extras: each keeps its own session.
        for (session in listOf("session-opening", "session-closing")) {
            service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Starts soon"); putString("text", session); putString("session", session) }))
        }
        val manager = app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val taps = shadowOf(manager).allNotifications.map { shadowOf(it).contentText.toString() to shadowOf(it.contentIntent).savedIntent.getStringExtra("session") }
        // Sorted by text, so the assertion does not depend on the order of allNotifications.
        assertEquals(listOf("session-closing" to "session-closing", "session-opening" to "session-opening"), taps.sortedBy { it.first })
    }
}
