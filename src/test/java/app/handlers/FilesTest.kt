package app.handlers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import app.collections.DateUtils
import com.alsator.template.valueObjects.ContainerFile
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.StubServer

/** Files: a resource is downloaded and scaled to the screen width, a photo uploaded, a file shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StubServer

    @After
    fun stopServer() = server.stop()

    private fun png(file: File, width: Int, height: Int) = file.apply {
        parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.argb(128, 200, 30, 30)) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun downloadScaleUploadAndShare() {
        val data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        png(File(data, "media/banner.png"), 1200, 600)
        server = StubServer(0, data).apply { start() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = HandlerChain(activity, "http://127.0.0.1:${server.port}/", "files", "interface")
        app.model.user.id = 1

        // Download: a picture of the content, shown as wide as the screen.
        val screenWidth = activity.resources.displayMetrics.widthPixels
        val banner = app.addItem(ContainerFile().apply { fileName = "banner.png"; status = 3 })
        app.initItem(banner, false)
        banner.duration = screenWidth
        app.enqueueItem(banner, false)
        app.runUntil { banner.state == 3 }
        assertEquals("RequestResource", server.received[0].getString("Type"))
        assertEquals("banner.png", server.received[0].getString("HashWithExtension"))
        assertEquals(File(DateUtils.directoryFiles, "banner.png.$screenWidth"), banner.localFile)
        val scaled = BitmapFactory.decodeFile(banner.localFile!!.path)
        assertEquals(screenWidth, scaled.width)
        assertEquals(screenWidth / 2, scaled.height)
        assertEquals("PNG", String(banner.localFile!!.readBytes(), 1, 3, Charsets.US_ASCII))

        // Upload: a new photo goes to the server, and the reply's resource is kept.
        val photo = ContainerFile().apply { cacheFile = png(File(activity.cacheDir, "capture.png"), 300, 200) }
        app.initItem(photo, false)
        assertTrue(photo.original!!.dispatch(null, true))
        photo.original!!.dispatch(null, false)
        app.runUntil { photo.resource != null }
        val upload = server.received.last()
        assertEquals("RequestResourceUpload", upload.getString("Type"))
        val hash = server.state.uploads.keys.single()
        assertEquals(hash, photo.resource!!.getString("Hash"))
        assertEquals(300, photo.resource!!.getInteger("PixelWidth"))
        assertTrue(File(DateUtils.directoryFiles, "$hash.png").exists())

        // Share: the downloaded file goes out through the FileProvider.
        assertTrue(banner.openCommand!!.dispatch(null, false))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/png", intent.type)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.dgtl.obermark.provider/shares/banner.png", uri.toString())
        assertTrue(File(DateUtils.directoryShares, "banner.png").exists())
    }
}
