/*
 * Checks the home screen and the content types that MediaApp adds, through a real app run against
 * the stub server. Each test writes fresh server data into a temporary folder, signs in with
 * signInToHome and then walks the screens as a user would. scrollTo moves the topmost list so a
 * row gets bound, and open taps that row and waits until its container heads the event queue.
 * Results are read from the shown views, from Robolectric shadows of started intents and web
 * views, and from what the stub server received and stored.
 */
package app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import app.MediaApp.signInToHome
import app.MediaApp.views
import app.agenda.ContainerListTemplate
import app.agenda.FileSliderView
import app.agenda.PictureGalleryView
import app.overlay.TabBarView
import app.pdf.PdfView
import app.ui.theme.IconFont
import app.widget.FileThumbnailView
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerHome
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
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

/** Home, tabs and content, links, PDF, video, pictures and recommendations, as a user meets them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy because the rule's temporary folder only exists once the test runs, not when the class
     * is constructed.
     */
    private val app by lazy { AppRun(MediaApp.data(folder.newFolder("data"))) }

    @After
    fun stop() = app.stop()

    /**
     * The screen on top is the head of the model's event queue, or null when the queue is empty.
     */
    private fun top() = app.activity._model.eventQueue.peek()
    /**
     * Walks all views and keeps the shown ones of type T in layout order; the cast assumes T is a
     * View type.
     */
    private inline fun <reified T> shown() = views(app.activity.window.decorView).filterIsInstance<T>().filter { (it as android.view.View).isShown }
    /**
     * The back control is the arrow glyph from the icon font, tapped like any other text.
     */
    private fun back() = app.tap(IconFont.getGlyph(IconFont.IconType.ArrowLeft))
    /** Scrolls the list on top to the item of that title, as a user would before tapping it. */
    private fun scrollTo(title: String) {
        app.runUntil { shown<ListView>().isNotEmpty() }
        val list = shown<ListView>().last()
        // The last shown list is the one on top. The row index comes from the adapter's items
        // rather than from child views, because rows off screen have no view yet.
        list.setSelection((list.adapter as ContainerListTemplate.ListAdapterContainers).items.indexOfFirst { it.title == title })
        app.settle()
    }

    private fun open(title: String) {
        scrollTo(title)
        // Waits for the row to be bound and to show its title before tapping it.
        app.runUntil { title in app.texts() }
        app.tap(title)
        // Returns only once that container heads the queue, so the next step acts on the new
        // screen.
        app.runUntil { top()?.title == title }
    }

    @Test
    fun homeAndTabs() {
        app.signInToHome()
        val tabs = shown<TabBarView.TabButton>()
        assertEquals(listOf("Home", "My agenda", "Feed", "Inbox", "Info"), tabs.map { it.container.title })
        assertEquals(listOf(true, false, false, false, false), tabs.map { it.isSelected })
        tabs[2].performClick()
        app.runUntil { top() is ContainerFeed }
        assertTrue(shown<TabBarView.TabButton>()[2].isSelected)
        shown<TabBarView.TabButton>()[4].performClick()
        app.runUntil { top()?.title == "Info" }
        app.runUntil { "Event website" in app.texts() && app.texts().any { it.startsWith("Hall A and Hall B") } }
        back()
        // Back from Info returns to the feed, so tab switches stack on one shared queue.
        assertTrue(top() is ContainerFeed)
        shown<TabBarView.TabButton>()[0].performClick()
        // Tapping the home tab cuts the queue down to the home screen alone.
        app.runUntil { app.activity._model.eventQueue.size == 1 }
        assertTrue(top() is ContainerHome)
        open("Media")
        scrollTo("Back home")
        app.tap("Back home")
        // The {home} link also cuts the queue to a single home entry, as the home tab does.
        app.runUntil { app.activity._model.eventQueue.size == 1 && top() is ContainerHome }
    }

    @Test
    fun contentFoldersTextAndImages() {
        app.signInToHome()
        scrollTo("Welcome")
        app.runUntil { "Welcome to the Sample Summit, Anna!" in app.texts() }
        open("Media")
        assertTrue(top() is ContainerFolder)
        // The link markup renders as plain text, so the sentence shows without tags.
        app.runUntil { "Call the desk, mail us or see the map." in app.texts() }
        // The hidden entry shows neither its title nor its text.
        assertTrue("Draft" !in app.texts() && "Not yet" !in app.texts())
        // The image counts only once its local file is set, that is, once it has been fetched.
        app.runUntil { shown<FileThumbnailView>().any { it.file?.fileName == "plan.png" && it.file?.localFile != null } }
    }

    private fun tapLink(text: String) {
        // Takes the first shown label whose text contains the link text; that text must be Spanned
        // or the cast fails.
        val label = shown<TextView>().first { it.text.contains(text) }
        val spanned = label.text as Spanned
        // Picks the clickable span whose covered text equals the link text exactly and calls
        // onClick as a tap would.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java).first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == text }.onClick(label)
        app.settle()
    }

    @Test
    fun links() {
        app.signInToHome()
        open("Media")
        app.runUntil { "Call the desk, mail us or see the map." in app.texts() }
        tapLink("the map")
        app.runUntil { top()?.javaClass?.simpleName == "ContainerWebsite" }
        app.runUntil { shown<WebView>().isNotEmpty() }
        // The link in the content had no scheme; the web view loads it with http prefixed.
        assertEquals("http://www.example.org/map", shadowOf(shown<WebView>().single()).lastLoadedUrl)
        back()
        tapLink("the desk")
        // The spaces in the number are stripped in the link's tel URI.
        assertEquals("tel:+49301234", shadowOf(app.activity).nextStartedActivity.data.toString())
        tapLink("us")
        val mail = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "mailto:desk@example.org", mail.action to mail.data.toString())
        scrollTo("Hotline")
        app.tap("Hotline")
        assertEquals("tel://+49309876", shadowOf(app.activity).nextStartedActivity.data.toString())
        open("My badge")
        app.runUntil { shown<WebView>().isNotEmpty() }
        val project = app.activity._model.project.identifier
        // The personalised website keeps its own query and gets parameters appended: the user's
        // address URL-encoded, the project identifier, the language and a d value.
        assertEquals("http://badges.example.org/me?x=1&u=anna%40example.org&p=$project&l=en&d=2", shadowOf(shown<WebView>().single()).lastLoadedUrl)
    }

    @Test
    fun pdfPage() {
        app.signInToHome()
        open("Media")
        open("Booklet")
        // Waits until the PDF view's document is a file on disk.
        app.runUntil { shown<PdfView>().singleOrNull()?.document?.exists() == true }
        assertTrue(app.server.received.any { it.getString("Type") == "RequestResource" && it.optString("HashWithExtension") == "booklet.pdf" })
        // The shown document matches the file MediaApp wrote, byte for byte, and it was fetched
        // through a resource request.
        assertTrue(File(folder.root, "data/media/booklet.pdf").readBytes().contentEquals(shown<PdfView>().single().document!!.readBytes()))
        // Both pages are shown, each an image with its square drawn amid the white page.
        val pages = views(shown<PdfView>().single()).filterIsInstance<ImageView>().map { (it.drawable as BitmapDrawable).bitmap }
        assertEquals(2, pages.size)
        // Samples the middle column of each page: the top row is white paper, and the middle row
        // falls inside the square.
        pages.forEach { page -> assertEquals(listOf(Color.WHITE, Color.BLACK), listOf(0, page.height / 2).map { page.getPixel(page.width / 2, it) }) }
        // The opening is tracked: sent, or kept for the next upload while another one is on its way.
        fun tracked() = app.activity._database.query("Trackings", null).map { it.getAsInteger("action") to it.getAsString("target") } +
            app.server.state.trackings.map { it.getInt("Action") to it.getString("TargetIdentifier") }
        // Reads both the local Trackings table and the server's trackings, so the pair is found
        // whether it was already uploaded or is still queued.
        app.runUntil { (6 to "booklet") in tracked() }
    }

    @Test
    fun video() {
        app.signInToHome()
        scrollTo("Teaser")
        // Once the list is scrolled to the teaser, both video views are bound; they come in layout
        // order.
        app.runUntil { shown<VideoView>().size == 2 }
        val (teaserView, recapView) = shown<VideoView>()
        val (teaser, recap) = shadowOf(teaserView) to shadowOf(recapView)
        assertEquals(1, teaser.currentVideoState) // started
        assertEquals(3000, recapView.currentPosition)
        val play = IconFont.getGlyph(IconFont.IconType.PlayFull)
        // Only one play glyph shows, so the tap below can only reach the recap.
        assertEquals(1, app.texts().count { it == play })
        app.tap(play)
        // Playing moves the recap to position 0 and sets its state to 1.
        assertEquals(0 to 1, recapView.currentPosition to recap.currentVideoState)
        app.tap(IconFont.getGlyph(IconFont.IconType.Expand))
        val send = shadowOf(app.activity).nextStartedActivity
        // Expand hands the video on with a send intent of the mp4 type.
        assertEquals(Intent.ACTION_SEND to "video/mp4", send.action to send.type)
    }

    @Test
    fun pictures() {
        app.signInToHome()
        open("Media")
        scrollTo("Photos")
        app.tap("Photos")
        app.runUntil { top()?.javaClass?.simpleName == "ContainerPictures" && shown<PictureGalleryView>().isNotEmpty() }
        // Anna's pictures reach the server from another device; back in the app, the open gallery shows them.
        for (size in listOf(30, 40, 50)) {
            // Three uploads, of 30, 40 and 50 pixels square, are stored in the server state for
            // user 1, as if sent from another device.
            app.server.state.answer(JSONObject().put("Type", "RequestResourceUpload").put("UserId", 1), "p$size.png", MediaApp.png(size, size))
        }
        // Pausing and resuming the controller stands for the user coming back to the app.
        app.controller.pause().resume()
        fun thumbnails() = app.shown<FileThumbnailView>(shown<PictureGalleryView>().single())
        // All three thumbnails must be loaded and have local files.
        app.runUntil { thumbnails().count { it.loaded && it.file?.localFile != null } == 3 }
        // The gallery shows today's date in the full format and in upper case, since the uploads
        // were just made.
        assertTrue(DateFormat.getDateInstance(DateFormat.FULL).format(Date()).uppercase(Locale.ROOT) in app.texts())
        (thumbnails()[1].parent as android.view.View).performClick()
        app.runUntil { shown<FileSliderView>().isNotEmpty() }
        app.settle()
        val slider = shown<FileSliderView>().single()
        // Tapping the second thumbnail opens the slider at index 1, which the counter shows as
        // 2/3.
        assertEquals(1, slider._viewScroll.getCurrentItem())
        assertTrue("2/3" in app.texts())
        // A tap on the slide's image hands the picture on.
        app.touch((slider._viewScroll.adapter as FileSliderView.FileSliderAdapter).pages[1].getChildAt(0))
        val send = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
    }

    @Test
    fun recommendations() {
        app.signInToHome()
        app.runUntil { "Lounge" in app.texts() }
        assertFalse("Breakfast" in app.texts() || "Farewell" in app.texts())
        app.tap("Lounge")
        app.runUntil { top()?.title == "Info" }
    }
}
