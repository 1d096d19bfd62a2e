package app.handlers

import app.inbox.text.UserFields
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerText
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StubServer

/** Tracking: choosing a project, showing containers, a PDF and a return to the app are sent. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun actionsAreRecordedSentAndRemoved() {
        val context = RuntimeEnvironment.getApplication()
        val app = HandlerChain(context, "http://127.0.0.1:${server.port}/", "interface")
        val added = listOf(TrackingSyncController(app.model, app.database, context, app),
                NavigationCommandHandler(app.model, app.database, context, app), UserFlowPresenter(app.model, app.database, context, app))
        app.handlers.addAll(0, added.take(2))
        app.handlers.add(added[2])
        added.forEach { it.register() }
        fun sent() = server.state.trackings.map { t -> listOf(t.getInt("Action")) + listOf("TargetIdentifier", "Data").map { if (t.isNull(it)) null else t.getString(it) } }

        // A signed-in user picks the project.
        app.model.user.id = 1
        app.model.user.state = UserFields.Page.Projects
        app.dispatchCommand(ContainerProject().apply { id = 1; identifier = "sample-summit" }, null, false)
        app.runUntil { server.state.trackings.size == 1 && app.database.count("Trackings", null) == 0 }
        assertEquals(2, sent()[0][0])

        // Shown containers wait for a batch; a PDF sends at once.
        val text = app.addItem(ContainerText().apply { nodeId = "welcome" })
        text.attachCommand!!.dispatch(null, false)
        assertEquals(1, app.database.count("Trackings", null))
        val pdf = app.addItem(ContainerPdf().apply { nodeId = "guide" })
        pdf.attachCommand!!.dispatch(null, false)
        app.runUntil { server.state.trackings.size == 4 && app.database.count("Trackings", null) == 0 }

        // Back in the app.
        app.handlers.forEach { it.resume() }
        app.runUntil { server.state.trackings.size == 5 && app.database.count("Trackings", null) == 0 }
        assertEquals(listOf(listOf(3, "welcome", "ContainerText"), listOf(3, "guide", "ContainerPdf"),
                listOf(4, null, "applicationDidBecomeActive"), listOf(6, "guide", null)), sent().drop(1).sortedBy { it[0] as Int })
    }
}
