package app.handlers

import app.data.ProjectXmlHandler
import app.inbox.text.UserFields
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerLink
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StubServer

/** Chatbot: the bot in the inbox or the {chatbot} link opens the eligible conversation; answers are stored and sent. */
@RunWith(RobolectricTestRunner::class)
class ChatbotTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun conversationIsPlayedStoredAndSent() {
        val context = RuntimeEnvironment.getApplication()
        val app = HandlerChain(context, "http://127.0.0.1:${server.port}/", "interface", "content")
        val added = listOf(NavigationCommandHandler(app.model, app.database, context, app),
                AttendeeSync(app.model, app.database, context, app), MessageListController(app.model, app.database, context, app),
                ChatbotSyncHandler(app.model, app.database, context, app))
        app.handlers.addAll(added)
        added.forEach { it.register() }
        val user = app.model.user
        user.id = 1
        app.model.project.id = 1
        user.isAuthenticated = true
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { app.model.language?.chatbot != null && app.database.count("Users", null) > 0 && app.model.requests.isEmpty() }

        val link = ProjectXmlHandler.collectAll(app.model.language!!, ContainerLink::class.java).first { it.nodeId == "about-bot" }
        assertTrue(app.model.navigation.dispatchCommand!!.dispatch(link, true))
        val inbox = app.addItem(ContainerInbox()).also { app.initItem(it, false); app.enqueueItem(it, false) }
        inbox.command!!.dispatch(inbox.entries.map { it as ContainerInboxUser }.single { it.role == UserFields.Section.Chatbot }, false)
        val chat = app.model.eventQueue.peek() as ContainerChatbotChat
        assertEquals("bot-welcome", chat.conversation!!.nodeId)
        assertEquals("Summit Bot", chat.labelText)
        chat.showCommand!!.dispatch(null, false)

        // What each card does: shown, and after its thinking time the bot's message asks for more.
        val shown = HashSet<ContainerChatbotMessage>()
        fun showCards() {
            while (true) {
                val message = chat.entries.map { it as ContainerChatbotMessage }.firstOrNull { it !in shown } ?: return
                shown.add(message)
                message.showCommand!!.dispatch(true, false)
                if (message.automatic) {
                    message.automatic = false
                    message.question!!.dispatch(null, false)
                }
            }
        }
        showCards()
        // The greeting's {metadata_1} is left to the signed-in user's profile, which this chain does not load.
        fun texts() = chat.entries.drop(1).map { (it as ContainerChatbotMessage).text }
        assertEquals(listOf("What brings you here?", "The talks", "Meeting people"), texts())

        (chat.entries[3] as ContainerChatbotMessage).response!!.dispatch(null, false)
        showCards()
        assertEquals(listOf("What brings you here?", "Meeting people", "Which session do you look forward to?", null), texts())
        val input = chat.entries[4] as ContainerChatbotMessage
        assertFalse(input.response!!.dispatch(" ", true))
        input.response!!.dispatch("The keynote ", false)
        showCards()
        assertEquals("The keynote", texts()[3])
        assertEquals("Thank you, enjoy the summit!", texts().last())

        app.runUntil { server.state.chatbotAnswers[chat.title]?.size == 2 && app.database.count("ChatbotSessionsSyncs", null) == 0
                && app.model.requests.isEmpty() }
        val session = server.state.chatbotSessions[chat.title]!!
        assertEquals("bot-welcome", session.getString("IdentifierConversation"))
        assertFalse(session.isNull("EndedOn"))
        assertEquals(listOf("bot-goal-people", "bot-session-input"), server.state.chatbotAnswers[chat.title]!!.map { it.getString("IdentifierAnswer") })
        assertEquals(0, app.database.count("ChatbotAnswersSyncs", null))

        // Played once, the conversation is not offered again; the link opens nothing.
        assertFalse(app.dispatchCommand(link, null, true))
        // The server's sessions come back to a device that has none.
        app.database.delete("ChatbotSessions", null)
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { app.database.count("ChatbotSessions", null) == 1 }
        assertFalse(app.dispatchCommand(link, null, true))
    }
}
