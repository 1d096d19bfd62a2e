/*
 * Tests content package sync through AppRun and the stub server. After sign-in the app first asks
 * for the package, then downloads it with the server's timestamp. It stores that timestamp in
 * Settings, unpacks the files under the project's directory, and builds the home and five tabs
 * from them. Other tests edit a copy of the server data: groups give way to their contents, an
 * unchanged timestamp leads to no download while a changed one replaces the old package, and
 * incomplete media or system files still build.
 */
package app.handlers

import android.widget.ImageView
import app.AppRun
import app.collections.AppUtils
import app.core.DatabaseHelper
import app.inbox.text.UserPreference
import app.overlay.TabBarView
import com.alsator.template.valueObjects.RequestContent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Content sync: once signed in, the package is fetched, unpacked and built into the home and the tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContentSyncTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var app: AppRun

    @After
    fun stop() = app.stop()

    /**
     * Package requests in the order received: each sync sends an ask, and a download follows only
     * when the timestamp differs.
     */
    private fun packageRequests() = app.server.received.filter { it.getString("Type") == "RequestProjectPackage" }

    /**
     * Reads the timestamp saved in Settings under the ContentTimestamp code, or null when none has
     * been saved.
     */
    private fun storedTimestamp() = app.activity._database
        .queryOne("Settings", DatabaseHelper.QueryBuilder().apply { addEquality(UserPreference.ContentTimestamp.code, "key") })?.getAsString("value")

    @Test
    fun signingInBuildsTheHomeAndTabsFromThePackage() {
        app = AppRun()
        app.signIn()
        val tabs = { app.shown<TabBarView.TabButton>() }
        // Waits for five tab buttons whose icons have all loaded, since the icons come after the
        // buttons.
        app.runUntil { tabs().size == 5 && tabs().all { app.shown<ImageView>(it).single().drawable != null } }

        assertEquals(listOf("Home", "My agenda", "Feed", "Inbox", "Info"), tabs().map { it.container.title })
        assertEquals(listOf("Home"), tabs().filter { it.isSelected }.map { it.container.title })
        val texts = app.texts()
        assertTrue(texts.containsAll(listOf("Sample Summit", "Welcome to the Sample Summit, Anna!", "Speakers", "About")))

        val timestamp = app.server.state.contentTimestamp()
        // Destructuring needs at least two package requests: the first asks without IsFileRequest,
        // and the second downloads.
        val (ask, download) = packageRequests()
        assertFalse(ask.optBoolean("IsFileRequest"))
        assertTrue(download.getBoolean("IsFileRequest"))
        assertEquals(timestamp, download.getString("Timestamp"))
        assertEquals(1, download.getInt("UserId"))
        assertEquals(timestamp, storedTimestamp())
        val project = File(AppUtils.directoryProjects, "1")
        // The package is unpacked into a folder named by the timestamp under project 1, and that
        // is the only folder there.
        assertEquals(setOf("data.xml", "project.xml", "system.xml"), File(project, timestamp).list()!!.toSet())
        assertEquals(listOf(timestamp), project.list()!!.toList())
        assertTrue(File(AppUtils.directoryFiles, "tab-home-active.png").exists())
    }

    @Test
    fun groupsGiveWayToWhatTheyHold() {
        // The dashboard and the welcome text sit in a group, the text in a second group inside it.
        val data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        val xml = File(data, "content/data.xml")
        // Opens an outer group at the dashboard and an inner one at the welcome text, and closes
        // both just before the session folder.
        xml.writeText(xml.readText().replace("<Container Type=\"Dashboard\"", "<Container Type=\"Group\" Id=\"outer\">\n<Container Type=\"Dashboard\"")
            .replace("<Container Type=\"Text\" Id=\"welcome\"", "<Container Type=\"Group\" Id=\"inner\">\n<Container Type=\"Text\" Id=\"welcome\"")
            .replace("<Container Type=\"SessionFolder\"", "</Container>\n</Container>\n<Container Type=\"SessionFolder\""))
        app = AppRun(data)
        app.signIn()
        app.runUntil { "About" in app.texts() }

        // Neither group appears among the home's children; the containers they hold take their
        // place in document order.
        val home = app.activity._model.language!!.children.map { it.nodeId }
        assertEquals(listOf("welcome", "programme", "speakers", "about"), home)
        assertTrue("Welcome to the Sample Summit, Anna!" in app.texts())
    }

    @Test
    fun aSecondSyncDownloadsOnlyChangedContent() {
        val data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        app = AppRun(data)
        app.signIn()
        val first = app.server.state.contentTimestamp()

        // Back in the app with the same content on the server: asked, nothing downloaded.
        app.controller.pause().resume()
        // Three requests in all: an ask and a download at sign-in, then the ask at resume; the
        // wait also needs no RequestContent left pending.
        app.runUntil { packageRequests().size == 3 && app.activity._model.requests.none { it is RequestContent } }
        assertEquals(1, packageRequests().count { it.optBoolean("IsFileRequest") })
        assertEquals(first, storedTimestamp())

        // The content changes on the server: the new package replaces the old one.
        val xml = File(data, "content/data.xml")
        xml.writeText(xml.readText().replace("Title=\"Sample Summit\"", "Title=\"Summer Summit\""))
        // Moves the modification time 5000 ms ahead so that contentTimestamp, read next, differs
        // from the first one.
        xml.setLastModified(xml.lastModified() + 5000)
        val second = app.server.state.contentTimestamp()
        app.controller.pause().resume()
        app.runUntil { "Summer Summit" in app.texts() }
        assertEquals(second, packageRequests().last { it.optBoolean("IsFileRequest") }.getString("Timestamp"))
        assertEquals(second, storedTimestamp())
        // Only the new timestamp folder remains, so the old package was removed.
        assertEquals(listOf(second), File(AppUtils.directoryProjects, "1").list()!!.toList())
    }

    /** Signs in with the sample content as [edit] changes its files; the tabs are built from it. */
    private fun signInWith(edit: (File) -> Unit) {
        val data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        edit(File(data, "content"))
        app = AppRun(data)
        app.signIn()
        app.runUntil { app.shown<TabBarView.TabButton>().size == 5 }
    }

    /**
     * Rewrites the named file without every line that contains any of parts; the lines are joined
     * with newlines and the final newline is dropped.
     */
    private fun File.dropLines(name: String, vararg parts: String) =
        File(this, name).let { file -> file.writeText(file.readLines().filter { line -> parts.none { it in line } }.joinToString("\n")) }

    @Test
    fun aMediaFileWithoutExtensionOrValueStillBuildsTheContent() = signInWith { content ->
        val xml = File(content, "data.xml")
        // Gives one speaker a preview hash with no extension and a FileHash with no Value.
        xml.writeText(xml.readText().replace("Title=\"David Okafor\">",
            "Title=\"David Okafor\"><Property Name=\"PreviewFileHash\" Value=\"david\" /><Property Name=\"FileHash\" />"))
    }

    @Test
    fun aSystemFileWithoutTypesStillBuildsTheContent() = signInWith { it.dropLines("system.xml", "<Type", "</Type>") }

    @Test
    fun aSystemFileWithoutPropertiesStillBuildsTheContent() = signInWith { it.dropLines("system.xml", "<Property") }
}
