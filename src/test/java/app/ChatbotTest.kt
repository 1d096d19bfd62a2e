/*
 * Drives a full app run through a chatbot conversation, from the inbox to its stored answers, and
 * checks the rows shown, the server state and the local database. A session seeded on the server
 * before sign-in must reach the local table first. The test then opens the bot, picks an option,
 * types a free-text answer, and waits until the server holds both answers and an ended session and
 * nothing is left to sync. The last steps confirm that a conversation played once is no longer
 * offered.
 */
package app

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.agenda.ChatbotMessageView
import app.overlay.TabBarView
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerFolder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Chatbot: the bot in the inbox opens the eligible conversation; answers are stored and sent, sessions come back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatbotTest {
    /**
     * One run per test instance, so each test starts fresh; the After hook stops it.
     */
    private val app = AppRun()

    @After
    fun stop() = app.stop()

    /**
     * Collects every view under the window that reports isShown, each parent before its children,
     * so a type filter yields views in layout order. isShown also requires every ancestor to be
     * visible, so hidden subtrees drop out even though they are still walked.
     */
    private fun shown(view: View = app.activity.window.decorView): List<View> = (if (view.isShown) listOf(view) else emptyList()) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { shown(view.getChildAt(it)) } else emptyList()

    /** The chat's rows, scrolled to its end as the user reads along. */
    private fun rows(): List<ChatbotMessageView> {
        // single() fails unless exactly one ListView is on screen. Selecting count - 1 makes the
        // list bind its last rows, because a ListView only creates row views while they are in
        // view.
        shown().filterIsInstance<ListView>().single().let { it.setSelection(it.count - 1) }
        // The list must lay out after the selection before its rows are read.
        app.settle()
        return shown().filterIsInstance<ChatbotMessageView>()
    }

    /**
     * The cast fails on any row whose container is not a chatbot message.
     */
    private fun messages() = rows().map { it.container as ContainerChatbotMessage }

    @Test
    fun conversationIsPlayedStoredAndSent() {
        // A session from another device, on the conversation that is not due yet.
        app.server.state.chatbotSessions["other-device"] = JSONObject().put("Identifier", "other-device").put("UserId", 1)
            .put("IdentifierConversation", "bot-later").put("StartedOn", 1.7E9).put("EndedOn", 1.7E9)
        app.signIn()
        val database = app.activity._database
        // Waits until the seeded session from the other device is stored locally, before the bot
        // is opened.
        app.runUntil { database.count("ChatbotSessions", null) == 1 }

        shown().filterIsInstance<TabBarView.TabButton>().single { it.container.title == "Inbox" }.performClick()
        app.settle()
        app.tap("Summit Bot")
        // The head of the event queue is the screen on show; its conversation node tells which
        // conversation the bot opened.
        val chat = app.activity._model.eventQueue.peek() as ContainerChatbotChat
        assertEquals("bot-welcome", chat.conversation!!.nodeId)
        assertTrue("Summit Bot" in app.texts())
        // Each bot message shows after its thinking time, then the options.
        app.runUntil { messages().any { it.text == "Meeting people" } }
        assertEquals(listOf("Hi Anna, I am the summit bot.", "What brings you here?"), messages().filter { !it.isOwn }.map { it.text })

        // Takes the last row with that text, because the option and the user's own echoed answer
        // can both carry it.
        rows().last { (it.container as ContainerChatbotMessage).text == "Meeting people" }.buttonAnswer.performClick()
        // A row whose answer has type 2 is the one that takes the typed reply below.
        app.runUntil { messages().any { it.answer?.type == 2 } }
        assertFalse(messages().any { it.text == "The talks" })
        val input = rows().single { (it.container as ContainerChatbotMessage).answer?.type == 2 }
        // The trailing space is typed on purpose; the own messages checked below expect the text
        // without it.
        app.type(input.textViewAnswer, "The keynote ")
        input.textViewAnswerButtonSend.performClick()
        app.runUntil { messages().lastOrNull()?.text == "Thank you, enjoy the summit!" }
        assertEquals(listOf("Meeting people", "The keynote"), messages().filter { it.isOwn }.map { it.text })
        // After the thinking time each row takes its message's height: no bubble is cut off.
        app.runUntil(3) { rows().all { !it.viewThinking.isShown } }
        for (row in rows()) assertTrue(row.height >= row.viewBox.bottom && row.viewBox.height > 0)

        val sessions = app.server.state.chatbotSessions
        // Both conditions must hold: two answers stored under the session id, and EndedOn present
        // and not null.
        app.runUntil { app.server.state.chatbotAnswers[chat.sessionId]?.size == 2 && sessions[chat.sessionId]?.isNull("EndedOn") == false }
        assertEquals(listOf("bot-goal-people", "bot-session-input"), app.server.state.chatbotAnswers[chat.sessionId]!!.map { it.getString("IdentifierAnswer") })
        // Zero rows in both sync tables means every queued session and answer has been uploaded.
        app.runUntil { database.count("ChatbotSessionsSyncs", null) + database.count("ChatbotAnswersSyncs", null) == 0 }

        // Played once, the conversation is not offered again.
        app.activity.onBackPressed()
        app.settle()
        shown().filterIsInstance<TabBarView.TabButton>().single { it.container.title == "Home" }.performClick()
        app.settle()
        app.tap("About")
        app.tap("Ask the summit bot")
        // A folder on top, not a chat, shows the tap did not open the played conversation again.
        assertTrue(app.activity._model.eventQueue.peek() is ContainerFolder)
    }
}
