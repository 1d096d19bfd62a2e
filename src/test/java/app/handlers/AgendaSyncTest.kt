package app.handlers

import app.data.ProjectXmlHandler
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.DialogAgenda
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

/** My agenda: a session is added and removed, stored, sent to the server and read back after a restart. */
@RunWith(RobolectricTestRunner::class)
class AgendaSyncTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    private fun signedIn(events: Int): HandlerChain {
        val context = RuntimeEnvironment.getApplication()
        val app = HandlerChain(context, "http://127.0.0.1:${server.port}/", "interface", "content")
        app.handlers.add(SessionSyncController(app.model, app.database, context, app).apply { register() })
        app.model.user.id = 1
        app.model.project.id = 1
        app.model.user.isAuthenticated = true
        app.model.user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { server.received.count { it.getString("Type") == "RequestEvents" } == events && app.model.requests.isEmpty() && app.model.pendingRequests.isEmpty() }
        // Unchanged content is rebuilt by the handler's timer after a restart.
        if (app.model.language == null) (app.handlers[1] as ContentSyncController).rebuildContainers()
        return app
    }

    private fun session(app: HandlerChain, id: String) =
        ProjectXmlHandler.collectAll(app.model.language!!, ContainerSession::class.java).first { it.nodeId == id }

    @Test
    fun addedSessionIsStoredSentListedAndKeptAfterRestart() {
        var app = signedIn(1)
        var session = session(app, "session-opening")
        assertTrue(session.header!!.dispatch(null, true))
        assertFalse(session.footer!!.dispatch(null, true))

        session.header!!.dispatch(null, false)
        assertTrue((app.model.dialog as DialogAgenda).expanded)
        assertFalse(session.header!!.dispatch(null, true))
        app.runUntil { app.database.count("SessionsSyncs", null) == 0 }
        assertEquals(setOf("session-opening"), server.state.agendaOf(1))

        val agenda = ContainerSessions().apply { viewMode = 2 }
        app.initItem(agenda, false)
        app.enqueueItem(agenda, false)
        assertEquals(listOf(session), agenda.entries)
        assertEquals("No sessions", agenda.title)

        // After a restart the server's agenda replaces the local one.
        app.database.delete("Sessions", null)
        app = signedIn(2)
        session = session(app, "session-opening")
        assertTrue(session.footer!!.dispatch(null, true))

        session.footer!!.dispatch(null, false)
        assertFalse((app.model.dialog as DialogAgenda).expanded)
        app.runUntil { app.database.count("SessionsSyncs", null) == 0 }
        assertEquals(emptySet<String>(), server.state.agendaOf(1))
    }
}
