/*
 * Drives the agenda screens through AppRun on the sample server data. It covers the programme's
 * day buttons with the sessions of the chosen day, and a session page with its add and remove
 * actions and their banner. It also checks that my agenda syncs to the server and is read back
 * after a restart. The app is created lazily, so a test may point data at an edited copy before
 * first touching app. top returns the head of the model's event queue, the screen currently shown.
 */
package app.agenda

import app.AppRun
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
import java.io.File

/** The programme by day, a session's page, "my agenda" with its dialog, and its sync across a restart. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgendaTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * One test replaces this with an edited copy; it must be set before app is first used, because
     * the lazy AppRun reads it once.
     */
    private var data = File("stubs/server/data")
    private val app by lazy { AppRun(data) }

    @After
    fun stop() = app.stop()

    private fun top() = app.activity._model.eventQueue.peek()

    @Test
    fun programmeShowsTheDaysAndTheSessionsOfTheChosenDay() {
        app.signIn()
        // Tab index 1 is My agenda in the sample content; a new user's agenda starts empty.
        app.tab(1)
        assertEquals("My agenda", top()?.title)
        assertTrue("No sessions" in app.texts())

        app.tab(0)
        app.tap("Programme")
        // Day buttons show a weekday abbreviation and the day number on two lines; the first day
        // starts selected, so only its sessions are listed and the second day's panel is not.
        assertTrue(app.texts().containsAll(listOf("Th\n10", "Fr\n11", "Thursday, June 10, 2027", "Opening keynote", "9:00 AM - 10:00 AM", "Hands-on workshop", "Clara Stein, David Okafor", "Hall B")))
        assertFalse("Closing panel" in app.texts() || "No sessions" in app.texts())
        app.tap("Fr\n11")
        assertTrue(app.texts().containsAll(listOf("Friday, June 11, 2027", "Closing panel", "4:00 PM - 5:00 PM", "David Okafor", "Hall A")))
        assertFalse("Opening keynote" in app.texts())
    }

    @Test
    fun sessionIsAddedToMyAgendaRemovedAndReadBackAfterARestart() {
        app.signIn()
        app.tap("Programme")
        app.tap("Fr\n11")
        app.tap("Closing panel")
        assertTrue(app.texts().containsAll(listOf("Closing panel", "4:00 PM - 5:00 PM", "Friday, June 11, 2027", "Hall A", "Panel", "David Okafor", "Tailspin", "Add to my agenda")))
        assertFalse("Remove from my agenda" in app.texts())

        app.tap("Add to my agenda")
        assertTrue(app.texts().containsAll(listOf("Remove from my agenda", "Added to your agenda")))
        assertFalse("Add to my agenda" in app.texts())
        // Waits until the server holds the session in user 1's agenda and the SessionsSyncs table
        // is drained, meaning the pending change was sent and its row removed.
        app.runUntil { app.server.state.agendaOf(1) == setOf("session-closing") && app.activity._database.count("SessionsSyncs", null) == 0 }
        // The most recent RequestEvent must carry IsInAgenda true for the session just added.
        assertEquals(true, app.server.received.last { it.getString("Type") == "RequestEvent" }.getJSONObject("Event").getBoolean("IsInAgenda"))
        // A tap on the banner opens my agenda.
        app.touch(app.view("Added to your agenda"))
        assertTrue(app.texts().containsAll(listOf("Fr\n11", "Closing panel")))
        assertFalse("Added to your agenda" in app.texts())

        // Back from my agenda to the session page, where the button now offers removal.
        app.activity.onBackPressed()
        app.settle()
        app.tap("Remove from my agenda")
        assertTrue(app.texts().containsAll(listOf("Add to my agenda", "Removed from your agenda")))
        // After one settle the removal banner is still up; three more settles later it has gone,
        // so it hides itself after a short time rather than at once.
        app.settle()
        assertTrue("Removed from your agenda" in app.texts())
        repeat(3) { app.settle() }
        assertFalse("Removed from your agenda" in app.texts())
        app.runUntil { app.server.state.agendaOf(1).isEmpty() && app.activity._database.count("SessionsSyncs", null) == 0 }

        // Added on another device meanwhile: after a restart the server's agenda is shown.
        app.server.state.agendaOf(1).add("session-opening")
        app.restart()
        // The agenda list is read when it opens: it is opened once the server's agenda is in.
        app.runUntil { app.activity._database.count("Sessions", null) == 1 }
        app.tab(1)
        app.runUntil { "Opening keynote" in app.texts() }
        assertFalse("Closing panel" in app.texts())
    }

    @Test
    fun agendaBannerTextTakesTheWidthBesideItsIcon() {
        app.signIn()
        app.tap("Programme")
        app.tap("Fr\n11")
        app.tap("Closing panel")
        app.tap("Add to my agenda")
        val text = app.view("Added to your agenda")
        // single fails if more than one agenda banner is shown.
        val banner = app.shown<AgendaDialogScreen>().single()
        // The short message fits on one line, inside the banner.
        assertEquals(1, text.lineCount)
        assertTrue(text.right <= banner.width)
    }

    @Test
    fun sessionWithoutMyAgendaOffersNeitherAddNorRemove() {
        // Works on a copy so the edit leaves the shared stubs folder untouched; it must happen
        // before app is first read.
        data = folder.newFolder("data").also { File("stubs/server/data").copyRecursively(it) }
        val xml = File(data, "content/data.xml")
        // Drops the IsMyAgendaEnabled property by matching it together with the following Topics
        // line, including the newline and indentation; if data.xml is laid out differently, the
        // replace matches nothing.
        xml.writeText(xml.readText().replace("<Property Name=\"IsMyAgendaEnabled\" Value=\"1\" />\n                <Property Name=\"Topics\" Value=\"Panel\" />", "<Property Name=\"Topics\" Value=\"Panel\" />"))
        app.signIn()
        app.tap("Programme")
        app.tap("Fr\n11")
        app.tap("Closing panel")
        assertTrue(app.texts().containsAll(listOf("Closing panel", "Hall A", "Panel")))
        assertFalse("Add to my agenda" in app.texts() || "Remove from my agenda" in app.texts())
    }
}
