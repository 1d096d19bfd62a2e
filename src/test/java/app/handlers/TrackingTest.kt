package app.handlers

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
import server.StubServer

/** Tracking: the start, the screens shown, the chosen project, a PDF and a return to the app are sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StubServer

    @After
    fun stopServer() = server.stop()

    @Test
    fun actionsAreRecordedSentAndRemoved() {
        // The sample content with a PDF in the About folder.
        val data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        File(data, "content/data.xml").apply {
            writeText(readText().replace("<Container Type=\"Link\" Id=\"about-bot\"", "<Container Type=\"PDF\" Id=\"guide\" Title=\"Visitor guide\" />\n<Container Type=\"Link\" Id=\"about-bot\""))
        }
        server = SignedInApp.serve(data)
        val app = SignedInApp(server)
        fun sent() = server.state.trackings.map { t -> listOf(t.getInt("Action")) + listOf("TargetIdentifier", "Data").map { if (t.isNull(it)) null else t.getString(it) } }

        // Back in the app after a while elsewhere; the PDF then sends what waits.
        app.controller.pause().resume()
        app.click(app.card("About"))
        app.click(app.card("Visitor guide"))
        assertTrue(app.model.eventQueue.peek() is ContainerPdf)
        app.until { listOf(6, "guide", null) in sent() && app.database.count("Trackings", null) == 0 }
        app.close()

        val shown = sent().filter { it[0] == 3 }.map { it[2] }
        assertTrue(shown.containsAll(listOf("ContainerTerms", "ContainerLogin", "ContainerProfile", "ContainerHome", "ContainerFolder", "ContainerPdf")))
        assertTrue(listOf(3, "guide", "ContainerPdf") in sent())
        assertEquals(1, sent().count { it[0] == 2 })
        assertEquals(2, sent().count { it == listOf(4, null, "applicationDidBecomeActive") })
        assertEquals(listOf(6, "guide", null), sent().last())
        assertTrue(server.state.trackings.all { it.getInt("UserId") == 1 })
    }
}
