/*
 * Tests the inbox and chat screens against the server state held by AppRun. Four messages are
 * seeded, and the test follows the unread badge on the Inbox tab as threads are read. Along the
 * way it checks bubble placement and the contact actions, starts a new chat with an attached
 * photo, and opens the help desk chat. The helpers read the tab badge and on-screen x positions,
 * which the layout checks compare.
 */
package app.messages

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.AppRun
import app.agenda.InboxUserCellView
import app.overlay.TabBarView
import app.ui.theme.IconFont
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The inbox and chats: unread badges, bubbles, message actions, a new chat with a photo, the help desk. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InboxTest {
    private val app = AppRun(sampleDataWithMessageLinks())
    private val state = app.server.state
    private val send = IconFont.getGlyph(IconFont.IconType.PaperPlaneTop)

    @After
    fun stop() = app.stop()

    @Test
    fun inboxAndChats() {
        // Sender 1 is the signed-in user, so m1 is an own message; the remaining three are
        // incoming and unread, which makes the badge 3.
        state.messages["m1"] = message("m1", 1, "2", 0, "Hello Ben", 1_700_000_000.0)
        state.messages["m2"] = message("m2", 2, "1", 0, "Let's keep in touch", 1_700_000_100.0)
            .put("Data", JSONObject().put("4", "2").put("5", "https://example.org/ben.vcf").toString())
        state.messages["h1"] = message("h1", 90, "1", 0, "How can we help?", 1_700_000_200.0)
        state.messages["h2"] = message("h2", 90, "1", 0, "Are you there?", 1_700_000_300.0)
        app.signIn()
        app.runUntil { tabBadge() == "3" }
        app.tapTab("Inbox")
        app.runUntil { "Are you there?" in app.texts() && "Let's keep in touch" in app.texts() }
        val texts = app.texts()
        // The help desk thread, whose newest message is the later one, is listed above the other
        // thread.
        assertTrue(texts.indexOf("Help Desk") < texts.indexOf("Ben Kim"))
        // Unread counts per row: 2 for the help desk's two messages, 1 for the single incoming
        // message of the other thread.
        assertEquals(listOf("2", "1"), texts.filter { it == "1" || it == "2" })

        // The thread with Ben: own bubbles on the right, the contact and its vCard offered.
        app.tap("Ben Kim")
        app.runUntil { "Hello Ben" in app.texts() && "Let's keep in touch" in app.texts() }
        // Own bubbles sit on the right, so the own message's left edge lies further right than the
        // received one's.
        assertTrue(left("Hello Ben") > left("Let's keep in touch"))
        app.tap("Confirm contact")
        // Confirming stores user 2 among user 1's contact requests on the server.
        app.runUntil { 2 in state.requestsOf(1) }
        app.tap("Save contact (vCard)")
        // The vCard is opened with an ACTION_VIEW intent started from the application.
        val view = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/ben.vcf", view.dataString)
        app.activity.onBackPressed()
        // Reading the thread clears its one unread message, so 3 becomes 2, all of them from the
        // help desk.
        app.runUntil { tabBadge() == "2" && "Let's keep in touch" in app.texts() }
        assertEquals(listOf("2"), app.texts().filter { it == "1" || it == "2" })

        // A new chat from a user page, with a photo; a user who takes no messages offers none.
        app.tapTab("Home")
        app.tap("Speakers")
        app.tap("David Okafor")
        // This user takes no messages, so the page offers no Send message action.
        assertTrue("Send message" !in app.texts())
        app.activity.onBackPressed()
        // Waiting for CLARA's row after going back makes sure the speakers list is shown again
        // before it is tapped.
        app.runUntil { CLARA in app.texts() }
        app.tap(CLARA)
        app.tap("Send message")
        app.runUntil { "Write a message…" in app.edits().map { it.hint.toString() } }
        app.type(app.edits()[0], "Hello Clara")
        app.tap(IconFont.getGlyph(IconFont.IconType.PaperClipVertical))
        // The second item of the attachment dialog starts the picker, whose result is answered
        // below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val photo = File(app.activity.cacheDir, "picked.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        app.tap(send)
        app.runUntil { state.messages.values.any { it.optString("Receiver") == "3" } && "Hello Clara" in app.texts() }
        // Receiver 3 is CLARA's user, so exactly one message addressed there must exist.
        val sent = synchronized(state) { state.messages.values.single { it.optString("Receiver") == "3" } }
        assertEquals("Hello Clara", sent.getString("Text"))
        assertEquals(40, sent.getJSONObject("Resource").getInt("PixelWidth"))
        app.tapTab("Inbox")
        app.runUntil { CLARA in app.texts() && "Hello Clara" in app.texts() }
        // Her row has no unread badge: the long name still ends inside the row.
        val row = app.shown<InboxUserCellView>().single { it.nameLabel.text.toString() == CLARA }
        assertTrue(right(row.nameLabel) <= right(row))

        // The help desk link opens the concierge chat, which reads its messages.
        app.tapTab("Home")
        app.tap("About")
        app.tap("Help desk")
        // Opening the concierge chat reads its two messages, which clears the badge entirely, so
        // tabBadge returns null.
        app.runUntil { "How can we help?" in app.texts() && tabBadge() == null }
        app.type(app.edits()[0], "Where is hall B?")
        app.tap(send)
        app.runUntil { state.messages.values.any { it.optString("Receiver") == "90" && it.optString("Text") == "Where is hall B?" } }
    }

    /** The badge on the inbox tab. */
    private fun tabBadge(): String? = app.views().filterIsInstance<TabBarView.TabButton>()
        .single { it.container.title == "Inbox" }.let { tab -> app.views(tab).filterIsInstance<TextView>().firstOrNull { it.isShown }?.text?.toString() }

    /**
     * getLocationOnScreen fills x then y, so left takes the x, and right adds the view's width to
     * it.
     */
    private fun left(text: String): Int = IntArray(2).also { app.view(text).getLocationOnScreen(it) }[0]

    private fun right(view: View): Int = IntArray(2).also { view.getLocationOnScreen(it) }[0] + view.width
}
