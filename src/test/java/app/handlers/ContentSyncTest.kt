package app.handlers

import app.collections.DateUtils
import app.core.DatabaseHelper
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
import server.StubServer

/** Content sync: once signed in, the package is fetched, unpacked and built into the tabs. */
@RunWith(RobolectricTestRunner::class)
class ContentSyncTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun contentIsDownloadedUnpackedAndBuiltIntoTabs() {
        val app = HandlerChain(RuntimeEnvironment.getApplication(), "http://127.0.0.1:${server.port}/", "interface", "content")
        val user = app.model.user
        // What the sign-in flow leaves behind: a user, a chosen project, "isAuthenticated".
        user.id = 1
        app.model.project.id = 1
        user.isAuthenticated = true
        user.notifyPropertyChanged(null, null, "isAuthenticated")

        app.runUntil { app.model.language != null }

        val timestamp = server.state.contentTimestamp()
        assertEquals(listOf("RequestProjectPackage", "RequestProjectPackage"), server.received.map { it.getString("Type") })
        assertTrue(server.received[1].getBoolean("IsFileRequest"))
        assertEquals(timestamp, server.received[1].getString("Timestamp"))
        assertEquals(1, server.received[1].getInt("UserId"))

        val folder = File(DateUtils.directoryProjects, "1/$timestamp")
        assertTrue(File(folder, "data.xml").exists())
        assertFalse(File(DateUtils.directoryProjects, "1/data.zip").exists())
        val setting = app.database.queryOne("Settings", DatabaseHelper.QueryBuilder().apply { addEquality(3, "key") })
        assertEquals(timestamp, setting!!.getAsString("value"))

        assertEquals("Sample Summit", app.model.language!!.title)
        val tabs = app.model.navigation.items
        assertEquals(listOf("Home", "My agenda", "Feed", "Inbox", "Info"), tabs.map { it.title })
        assertEquals(listOf("Venue", "Event website"), (tabs[4] as ContainerFolder).containers.map { it.title })
    }
}
