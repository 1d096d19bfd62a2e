package app.handlers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.collections.DateUtils
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** Photobooth handler: {moments} opens the booth with its overlays; a capture opens the share screen, whose file is shared. */
@RunWith(RobolectricTestRunner::class)
class PhotoboothTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StubServer

    @After
    fun stopServer() = server.stop()

    @Test
    fun boothOpensWithOverlaysAndTheCaptureIsShared() {
        val data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        val xml = File(data, "content/data.xml")
        val frames = (1..2).joinToString("") { "<Container Type=\"Image\" Id=\"frame-$it\"><Property Name=\"FileHash\" Value=\"frame$it.png\" MediaType=\"Image\" /></Container>" }
        xml.writeText(xml.readText().replace("<Container Type=\"Dashboard\"", "<Container Type=\"Photobooth\" Id=\"booth\" Title=\"Moments\">$frames</Container>\n<Container Type=\"Dashboard\""))
        server = StubServer(0, data).apply { start() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = HandlerChain(activity, "http://127.0.0.1:${server.port}/", "files", "interface", "content")
        val photobooth = PhotoboothHandler(app.model, app.database, activity, app)
        app.handlers.add(photobooth)
        photobooth.register()
        val user = app.model.user
        user.id = 1
        app.model.project.id = 1
        user.isAuthenticated = true
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { app.model.language != null }
        val stack = app.model.eventQueue

        assertTrue(app.dispatchCommand(ContainerLink().apply { linkType = 12; setTitle("Moments") }, null, false))
        val booth = stack.peek() as ContainerPhotobooth
        app.initItem(booth, false)
        assertEquals(2, booth.mode)
        assertEquals(setOf("frame1.png", "frame2.png"), booth.images.map { it.file!!.fileName }.toSet())

        // What the capture writes: the photo with the overlay, then the file goes to the header.
        val photo = File(DateUtils.directoryShares, "photobooth.jpg")
        photo.outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val bytes = photo.readBytes()
        assertTrue(booth.header!!.dispatch(photo, false))
        val share = stack.peek() as ContainerPhotoboothShare
        assertEquals("Moments", share.title)
        val file = share.file!!
        assertEquals(photo, file.cacheFile)
        app.initItem(file, false)

        // Share: the photo goes out through the FileProvider, and is still whole.
        assertTrue(file.openCommand!!.dispatch(null, true))
        assertTrue(file.openCommand!!.dispatch(null, false))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("content://com.dgtl.obermark.provider/shares/photobooth.jpg", intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertArrayEquals(bytes, photo.readBytes())
    }
}
