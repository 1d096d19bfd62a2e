/*
 * Tests the people screens on an edited copy of the sample data. A People folder holding the
 * attendee list and a link to the contacts is inserted before the About folder, and one user gets
 * a website URL. Small helpers read names, rows and section headers off the screen and step back
 * through screens with Back and a settle. Each test signs in, walks the screens by tapping visible
 * texts, and checks both the UI and what the stub server received or stored.
 */
package app.agenda

import app.AppRun
import com.alsator.template.valueObjects.ContainerWebsite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The attendee list (search, sort, sections), the user and speaker pages, contact requests and the contacts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeopleTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The instance is lazy so the TemporaryFolder rule has created its root before newFolder is
     * called; building it at construction would run before the rule.
     */
    private val app by lazy { AppRun(data(folder.newFolder("data"))) }
    /**
     * The four confirmed attendees in first-name order; shown keeps only these texts, in screen
     * order.
     */
    private val people = listOf("Anna Berg", "Ben Kim", "Clara Stein", "David Okafor")

    @After
    fun stop() = app.stop()

    /** The sample data with a People folder (the attendees and a link to the contacts) and a website for Clara. */
    private fun data(folder: File): File {
        File("stubs/server/data").copyRecursively(folder)
        val xml = File(folder, "content/data.xml")
        // Inserts the People folder by matching the About folder's opening tag with its leading
        // spaces; the raw string ends with Id="about, so the rest of the original tag follows
        // unchanged.
        xml.writeText(xml.readText().replace("        <Container Type=\"Folder\" Id=\"about\"", """
        <Container Type="Folder" Id="people" Title="People">
            <Container Type="Users" Id="attendees" Title="Attendees" />
            <Container Type="Link" Id="people-contacts" Title="My contacts"><Property Name="TargetName" Value="{contacts}" /></Container>
        </Container>
        <Container Type="Folder" Id="about"""))
        val users = File(folder, "users.json")
        // Adds a URL under key 17 right after key 16's entry in users.json, which the speaker page
        // later shows as a website.
        users.writeText(users.readText().replace("\"16\": \"SUMMIT-0003\"", "\"16\": \"SUMMIT-0003\", \"17\": \"https://fabrikam.example.org\""))
        return folder
    }

    private fun attendees() {
        app.tap("People")
        app.tap("Attendees")
        // Waits because the rows appear only after the list's data has loaded.
        app.runUntil { "Ben Kim" in app.texts() }
    }

    private fun shown() = app.texts().filter { it in people }

    private fun rows() = app.shown<UserItemView>().size

    /**
     * buildSectionData returns a pair whose first part holds the section header letters.
     */
    private fun sections() = app.shown<AttendeesListView>().single().buildSectionData().first

    private fun back(times: Int) = repeat(times) { app.activity.onBackPressed(); app.settle() }

    @Test
    fun attendeesAreSearchedAndSortedWithSections() {
        app.signIn()
        attendees()
        // Confirmed users only: not Eva, who has not confirmed, nor the help desk and the bot.
        assertEquals(4, rows())
        // The default order follows last names, whose initials give the sections b, k, o and s;
        // choosing item 0 below re-sorts by first name, giving a, b, c and d.
        assertEquals(listOf("Anna Berg", "Ben Kim", "David Okafor", "Clara Stein"), shown())
        assertEquals(listOf("b", "k", "o", "s"), sections())

        app.tap("Sort")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The sort dialog lists its two sort choices followed by Cancel.
        assertEquals(listOf("First name", "Last name", "Cancel"), (0..2).map { dialog.listView.adapter.getItem(it).toString() })
        shadowOf(dialog).clickOnItem(0)
        app.settle()
        assertEquals(people, shown())
        assertEquals(listOf("a", "b", "c", "d"), sections())

        // No hits: the term stays in the field only, not shown as the empty list's message.
        app.type(app.edits()[0], "help")
        assertEquals(0, rows())
        // Exactly one view shows the term: the search field itself.
        assertEquals(1, app.texts().count { it == "help" })
        // Matching ignores case, as in STE, and surrounding spaces, as in " ben "; an empty term
        // restores the full list.
        app.type(app.edits()[0], "STE")
        assertEquals(listOf("Clara Stein"), shown())
        app.type(app.edits()[0], " ben ")
        assertEquals(listOf("Ben Kim"), shown())
        app.type(app.edits()[0], "")
        assertEquals(people, shown())
    }

    @Test
    fun userAndSpeakerPagesShowCardDetailsAnswersAndSessions() {
        app.signIn()
        attendees()
        app.tap("Ben Kim")
        assertTrue(app.texts().containsAll(listOf("Ben Kim", "Developer\nContoso", "Contact details", "E-mail", "ben@example.org", "About", "What brings you to the summit?", "Learning")))
        app.tapLink("ben@example.org")
        // The e-mail link starts a mailto intent, which is read as the activity's next started
        // activity.
        assertEquals("mailto:ben@example.org", shadowOf(app.activity).nextStartedActivity.data.toString())

        // Three Backs leave the user page, the attendee list and the People folder, so only the
        // home remains on the event queue.
        back(3)
        assertEquals(1, app.activity._model.eventQueue.size)
        app.tap("Speakers")
        app.tap("Clara Stein")
        // Waits because the speaker page fills in its card details after it opens.
        app.runUntil { "Head of research\nFabrikam" in app.texts() }
        assertTrue(app.texts().containsAll(listOf("Website", "https://fabrikam.example.org", "Opening keynote", "Hands-on workshop")))
        assertFalse("Closing panel" in app.texts())
        app.tapLink("https://fabrikam.example.org")
        // The website link starts no intent; instead it pushes a website container carrying the
        // URL onto the event queue.
        assertEquals("https://fabrikam.example.org", (app.activity._model.eventQueue.peek() as ContainerWebsite).url)
    }

    @Test
    fun cardsOnPagesOpenTheirItems() {
        app.signIn()
        app.tap("Speakers")
        app.tap("Clara Stein")
        app.runUntil { "Hands-on workshop" in app.texts() }
        // A session card on the speaker's page opens the session's page, and a speaker card there the speaker's page.
        app.tap("Hands-on workshop")
        assertTrue(app.texts().containsAll(listOf("Hands-on workshop", "Add to my agenda")))
        app.tap("David Okafor")
        app.runUntil { "Designer\nTailspin" in app.texts() }
    }

    @Test
    fun contactRequestIsStoredSentAndItsContactListed() {
        // Ben has asked Anna already; her request makes them contacts.
        app.server.state.requestsOf(2)[1] = 0.0
        app.signIn()
        attendees()
        app.tap("Ben Kim")
        app.tap("Send contact request")
        assertEquals("Your contact request has been sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Waits for the request to reach the server and for exactly one contact row to be stored
        // locally.
        app.runUntil { app.server.received.any { it.getString("Type") == "RequestContact" } && app.activity._database.count("Contacts", null) == 1 }
        // The request names its target by UserId 2 in its Contacts array.
        assertEquals(2, app.server.received.last { it.getString("Type") == "RequestContact" }.getJSONArray("Contacts").getJSONObject(0).getInt("UserId"))

        back(1)
        app.tap("Ben Kim")
        // Once the two are contacts, the user page no longer offers a request.
        assertFalse("Send contact request" in app.texts())

        back(2)
        app.tap("My contacts")
        app.runUntil { "Ben Kim" in app.texts() }
        assertEquals(listOf("Ben Kim"), shown())
    }

    @Test
    fun requestWaitsUntilTheOtherSideAsksAndNoneIsOfferedForOneself() {
        app.signIn()
        attendees()
        app.tap("Anna Berg")
        assertTrue(app.texts().containsAll(listOf("Anna Berg", "Product manager\nNorthwind")))
        // The signed-in user's own page offers no contact request.
        assertFalse("Send contact request" in app.texts())

        back(1)
        app.tap("Clara Stein")
        app.tap("Send contact request")
        app.runUntil { app.server.state.requestsOf(1).containsKey(3) }
        // The stored request must be exactly one row, for user 3, and marked isSent once the
        // server has it.
        app.runUntil { app.activity._database.query("ContactsRequests", null).map { it.getAsInteger("userId") to it.getAsBoolean("isSent") } == listOf(3 to true) }
        back(1)
        app.tap("Clara Stein")
        // A sent but unanswered request also hides the button.
        assertFalse("Send contact request" in app.texts())

        back(2)
        app.tap("My contacts")
        // A one-sided request makes no contact, so the list shows its empty text.
        assertTrue("No contacts yet" in app.texts())
        assertEquals(emptyList<String>(), shown())
    }
}
