package app.handlers

import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerContacts
import com.alsator.template.valueObjects.ContainerUser
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer

/** Attendees from the server, searched and sorted; a contact request stored, sent, and confirmed into the contacts. */
@RunWith(RobolectricTestRunner::class)
class AttendeesContactsTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun attendeesAreSearchedSortedAndAskedForContact() {
        val context = RuntimeEnvironment.getApplication()
        val app = HandlerChain(context, "http://127.0.0.1:${server.port}/", "interface")
        app.handlers.add(AttendeeSync(app.model, app.database, context, app).apply { register() })
        app.handlers.add(ContactsHandler(app.model, app.database, context, app).apply { register() })
        val user = app.model.user
        user.id = 1
        user.confirmed = true
        app.model.project.id = 1
        user.isAuthenticated = true
        val settled = { app.model.requests.isEmpty() && app.model.pendingRequests.isEmpty() }
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { server.received.any { it.getString("Type") == "RequestUsers" } && settled() }

        val list = ContainerAttendees()
        app.initItem(list, false)
        val names = { app.enqueueItem(list, false); list.entries.map { (it as ContainerUser).getMetadataValue(2) } }
        assertEquals(listOf("Kim", "Okafor", "Stein"), names())
        list.count = 1
        list.filter = "A"
        assertEquals(listOf("Stein", "Okafor"), names())
        list.filter = "help"
        assertEquals(emptyList<String>(), names())
        assertEquals(null, list.title)

        val ben = ContainerAttendee().apply { id = 2 }
        app.initItem(ben, false)
        app.enqueueItem(ben, false)
        assertTrue(ben.banner!!.dispatch(null, true))
        ben.banner!!.dispatch(null, false)
        assertEquals("Your contact request has been sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(ben.banner!!.dispatch(null, true))
        app.runUntil { server.state.requestsOf(1).containsKey(2) && settled() }
        assertEquals(1, app.database.count("ContactsRequests", null))
        assertFalse(ben.banner!!.dispatch(null, true))

        // Ben asks back; the next sync brings him into the contacts.
        server.state.requestsOf(2)[1] = 0.0
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { app.database.count("ContactsRequests", null) == 0 && settled() }
        val contacts = ContainerContacts()
        app.initItem(contacts, false)
        app.enqueueItem(contacts, false)
        assertEquals(listOf(2), contacts.entries.map { it.id })
        assertEquals("No contacts yet", contacts.title)
    }
}
