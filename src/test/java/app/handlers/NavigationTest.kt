package app.handlers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.model.Container
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerWebsite
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** Navigation and pictures handlers on the synced content: tabs, back, home, links, gallery. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun tabsBackHomeLinksAndPictures() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = HandlerChain(activity, "http://127.0.0.1:${server.port}/", "files", "interface", "user", "content")
        val navigation = NavigationCommandHandler(app.model, app.database, activity, app)
        val pictures = PicturesHandler(app.model, app.database, activity, app)
        app.handlers.add(1, navigation)
        app.handlers.add(pictures)
        navigation.register()
        pictures.register()
        // A picture of the user's, uploaded before.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.state.answer(JSONObject().put("Type", "RequestResourceUpload").put("UserId", 1), "one.png", png.toByteArray())

        val user = app.model.user
        user.id = 1
        user.identifier = "anna@example.org"
        app.model.project.id = 1
        user.isAuthenticated = true
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { app.model.language != null && server.received.any { it.getString("Type") == "RequestPictures" } }
        app.runUntil { app.database.query("Pictures", null).size == 1 }

        val stack = app.model.eventQueue
        val home = app.addItem(ContainerHome())
        stack.push(home)
        val tabs = app.model.navigation.items
        assertSame(tabs[0], app.model.navigation.current)

        // A tap on the folder tab opens it.
        val info = tabs[4] as ContainerFolder
        assertTrue(app.model.navigation.dispatchCommand!!.dispatch(info, false))
        assertSame(info, stack.peek())
        info.showCommand!!.dispatch(null, false)
        // Links from its text: a website without a scheme, a phone number, a mail address.
        assertTrue(info.dispatchCommand!!.dispatch(Uri.parse("www.example.org/a"), false))
        val website = stack.peek() as ContainerWebsite
        assertEquals("http://www.example.org/a", website.url)
        website.showCommand!!.dispatch(null, false)
        assertTrue(website.backCommand!!.dispatch(null, false))
        assertSame(info, stack.peek())
        // A personalized website carries the user, the project and the language once loaded.
        val personal = app.addItem(ContainerWebsite().apply { url = "http://example.org/p?x=1"; embedded = true })
        assertTrue(info.dispatchCommand!!.dispatch(personal, false))
        assertSame(personal, stack.peek())
        personal.loadCommand!!.dispatch(null, false)
        assertEquals("http://example.org/p?x=1&u=anna%40example.org&p=${app.model.project.identifier}&l=en&d=2", personal.url)
        stack.pop()
        assertTrue(info.dispatchCommand!!.dispatch(Uri.parse("tel:+49 30 1234"), false))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals("tel:+49301234", dial.data.toString())
        assertTrue(info.dispatchCommand!!.dispatch(Uri.parse("mailto:desk@example.org"), false))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:desk@example.org", mail.data.toString())

        // Pictures: the link opens the gallery, a picture the slider.
        val link = app.addItem(ContainerLink().apply { linkType = 11; setTitle("Photos") })
        assertTrue(info.dispatchCommand!!.dispatch(link, false))
        val gallery = stack.peek() as ContainerPictures
        gallery.enqueueCommand!!.dispatch(null, false)
        assertEquals(1, gallery.pictures.size)
        val picture = gallery.pictures[0]
        picture.enqueueCommand!!.dispatch(null, false)
        assertEquals(40, picture.file!!.pixelWidth)
        app.runUntil { picture.file!!.localFile?.exists() == true }
        assertTrue(gallery.dispatchCommand!!.dispatch(picture, false))
        val list = stack.peek() as ContainerList
        val slider = list.entries[0] as ContainerSlider
        assertEquals("1/1", slider.slides[0].title)
        assertEquals(0, slider.index)

        // {home} walks back to the root.
        val homeLink = app.addItem(ContainerLink().apply { linkType = 3 })
        assertTrue(list.dispatchCommand!!.dispatch(homeLink, false))
        assertEquals(listOf<Container>(home), stack.toList())
        assertSame(tabs[0], app.model.navigation.current)
    }
}
