package app.handlers

import android.widget.ListView
import app.agenda.ChatbotMessageView
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerFolder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Chatbot: the bot in the inbox opens the eligible conversation; answers are stored, sent and come back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatbotTest {
    private val server = SignedInApp.serve(File("stubs/server/data"))

    @After
    fun stopServer() = server.stop()

    @Test
    fun conversationIsPlayedStoredAndSent() {
        var app = SignedInApp(server)
        app.tab("Inbox")
        app.click(app.card("Summit Bot"))
        val chat = app.model.eventQueue.peek() as ContainerChatbotChat
        // The one conversation within its window; "Later" is not due.
        assertEquals("bot-welcome", chat.conversation!!.nodeId)
        assertTrue("Summit Bot" in app.texts(app.activity.window.decorView))
        // What the chat shows, scrolled to its end as the user reads along.
        fun onScreen(): List<ContainerChatbotMessage> {
            app.shown().filterIsInstance<ListView>().single().let { it.setSelection(it.count - 1) }
            app.idle()
            return app.shown().filterIsInstance<ChatbotMessageView>().map { it.container as ContainerChatbotMessage }
        }
        // Each bot message shows after its thinking time, then the options.
        app.until { onScreen().any { it.text == "Meeting people" } }
        assertEquals(listOf("Hi Anna, I am the summit bot.", "What brings you here?"), onScreen().filter { !it.hidden }.map { it.text })

        app.click((app.card("Meeting people") as ChatbotMessageView).buttonAnswer)
        app.until { onScreen().any { it.answer?.type == 2 } }
        assertFalse(onScreen().any { it.text == "The talks" })
        val input = app.shown().filterIsInstance<ChatbotMessageView>().single { (it.container as ContainerChatbotMessage).answer?.type == 2 }
        input.textViewAnswer.requestFocus()
        input.textViewAnswer.setText("The keynote ")
        app.click(input.textViewAnswerButtonSend)
        app.until { onScreen().lastOrNull()?.text == "Thank you, enjoy the summit!" }
        assertEquals(listOf("Meeting people", "The keynote"), onScreen().filter { it.hidden }.map { it.text })
        // After the thinking time each row takes its message's height: no bubble is cut off.
        app.idle()
        for (row in app.shown().filterIsInstance<ChatbotMessageView>()) assertTrue(row.height >= row.viewBox.bottom && row.viewBox.height > 0)

        app.until { server.state.chatbotAnswers[chat.title]?.size == 2 && app.database.count("ChatbotSessionsSyncs", null) == 0 }
        assertFalse(server.state.chatbotSessions[chat.title]!!.isNull("EndedOn"))
        assertEquals(listOf("bot-goal-people", "bot-session-input"), server.state.chatbotAnswers[chat.title]!!.map { it.getString("IdentifierAnswer") })
        assertEquals(0, app.database.count("ChatbotAnswersSyncs", null))
        app.close()

        // On a new install the server's session comes back, and the played conversation is not offered again.
        RuntimeEnvironment.getApplication().deleteDatabase("Database")
        app = SignedInApp(server)
        app.until { app.database.count("ChatbotSessions", null) == 1 }
        app.click(app.card("About"))
        app.click(app.card("Ask the summit bot"))
        assertTrue(app.model.eventQueue.peek() is ContainerFolder)
        app.close()
    }
}
