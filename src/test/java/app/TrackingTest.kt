/*
 * Builds a copy of the sample server data with a PDF container added just before the About link.
 * It signs in, pauses and resumes the activity, and opens that PDF. It waits until the server has
 * the PDF's entry and the local Trackings table is empty, then checks the received entries. Each
 * entry is reduced to its Action code and its TargetIdentifier and Data strings, so one test
 * covers start, screens, project, resume and PDF tracking together.
 */
package app

import com.alsator.template.valueObjects.ContainerPdf
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Tracking: the start, the screens shown, the chosen project, a return to the app and a PDF are sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var app: AppRun

    @After
    fun stop() = app.stop()

    @Test
    fun actionsAreRecordedSentAndRemoved() {
        // The sample content with a PDF in the About folder.
        val data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        File(data, "content/data.xml").apply {
            writeText(readText().replace("<Container Type=\"Link\" Id=\"about-bot\"", "<Container Type=\"PDF\" Id=\"guide\" Title=\"Visitor guide\" />\n<Container Type=\"Link\" Id=\"about-bot\""))
        }
        app = AppRun(data)
        val database = app.activity._database
        // Reads the received list while holding the server state's monitor, so it is never read
        // mid-update; each entry becomes a list such as [6, "guide", null], with null where the
        // JSON field is null.
        fun sent() = synchronized(app.server.state) { app.server.state.trackings.map { t -> listOf(t.getInt("Action")) + listOf("TargetIdentifier", "Data").map { if (t.isNull(it)) null else t.getString(it) } } }
        app.signIn()

        // Back in the app after a while elsewhere; the PDF then sends what waits.
        app.controller.pause().resume()
        app.settle()
        app.tap("About")
        app.tap("Visitor guide")
        assertTrue(app.activity._model.eventQueue.peek() is ContainerPdf)
        // Both conditions are needed: the PDF entry has reached the server, and every stored
        // tracking has been deleted locally after sending.
        app.runUntil { listOf(6, "guide", null) in sent() && database.count("Trackings", null) == 0 }

        // Entries with action 3 carry the shown container's class name in Data, so this collects
        // the screens that were reported.
        val shown = sent().filter { it[0] == 3 }.map { it[2] }
        assertTrue(shown.containsAll(listOf("ContainerTerms", "ContainerLogin", "ContainerProfile", "ContainerHome", "ContainerFolder", "ContainerPdf")))
        assertTrue(listOf(3, "guide", "ContainerPdf") in sent())
        assertEquals(1, sent().count { it[0] == 2 })
        // The resume above adds a second applicationDidBecomeActive entry to the one sent at the
        // start.
        assertEquals(2, sent().count { it == listOf(4, null, "applicationDidBecomeActive") })
        assertEquals(listOf(6, "guide", null), sent().last())
        assertTrue(synchronized(app.server.state) { app.server.state.trackings.all { it.getInt("UserId") == 1 } })
    }
}
