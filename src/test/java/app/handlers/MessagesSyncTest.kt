package app.handlers

import android.graphics.Bitmap
import com.alsator.template.valueObjects.ContainerChat
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerMessageEdit
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import server.StubServer

/** Messages: synced from the stand-in server, a post with an image uploaded first, a chat reply. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesSyncTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun postWithImageAndChatReply() {
        val context = RuntimeEnvironment.getApplication()
        val app = HandlerChain(context, "http://127.0.0.1:${server.port}/", "interface", "files")
        app.handlers.add(MessageListController(app.model, app.database, context, app).apply { register() })
        server.state.messages["m1"] = JSONObject().put("Identifier", "m1").put("Sender", 2).put("SenderRoleId", 0)
            .put("Receiver", "1").put("ReceiverRoleId", 0).put("VisibleFrom", 100.0).put("Text", "Hi Anna").put("ChangedOn", 100.0)
        val user = app.model.user
        user.id = 1
        app.model.project.id = 1
        user.isAuthenticated = true
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { app.database.count("Messages", null) == 1 }
        assertEquals(1, app.database.count("MessagesUnreads", null))

        // A new post with an image.
        val feed = app.addItem(ContainerFeed()).also { app.initItem(it, false) }
        feed.createPost!!.dispatch(null, false)
        val edit = app.model.eventQueue.peek() as ContainerMessageEdit
        app.initItem(edit, false)
        val image = File(context.cacheDir, "pick.png")
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        edit.message.text = "Hello feed"
        edit.message.file = ContainerFile().apply { cacheFile = image }
        edit.subject!!.dispatch(null, false)
        app.runUntil { app.database.count("Messages", null) == 2 && app.model.requests.isEmpty() }
        app.enqueueItem(feed, false)
        val post = feed.entries.single() as ContainerMessage
        assertEquals("Hello feed", post.text)
        assertEquals(40, post.file!!.pixelWidth)

        // The chat with the sender of the first message: read, then answered.
        val inbox = app.addItem(ContainerInbox()).also { app.initItem(it, false); app.enqueueItem(it, false) }
        inbox.command!!.dispatch(inbox.entries.single() as ContainerInboxUser, false)
        val chat = app.model.eventQueue.peek() as ContainerChat
        app.initItem(chat, false)
        app.enqueueItem(chat, false)
        assertEquals(0, app.database.count("MessagesUnreads", null))
        chat.filter = "Hi Ben"
        chat.header!!.dispatch(null, false)
        app.runUntil { server.state.messages.size == 3 && app.model.requests.isEmpty() }
        assertEquals("2", server.state.messages.values.last().getString("Receiver"))
        assertEquals(2, chat.entries.size)
    }
}
