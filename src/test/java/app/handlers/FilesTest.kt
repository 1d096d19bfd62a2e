/*
 * Tests file handling against the stub server. Before each test, the home of a copy of the sample
 * data gets two image containers sharing one PNG, an image whose file the server lacks, and a link
 * to the user's pictures. The first two tests show the shared image is downloaded once and scaled
 * to the card width, and that a restarted download still finishes when one card drops and retakes
 * its file. The last two show that a picked photo, from a file URI or a content URI without a
 * path, is uploaded, referenced, kept, listed and shared.
 */
package app.handlers

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import app.AppRun
import app.collections.AppUtils
import app.widget.FileThumbnailView
import com.alsator.template.valueObjects.RequestPictures
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Files: content images downloaded and scaled to the screen, a picked photo uploaded, kept and shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    /** A photo picker's provider: the picked image has its row, with no file path in it. */
    class PickerProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row of nulls for whatever columns are asked, so a path lookup finds none;
         * the bytes come only from the input stream that the test registers for the URI.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOfNulls<Any>(projection!!.size)) }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var data: File
    private lateinit var app: AppRun

    /**
     * Writes a solid-colour PNG of the given size, creating its parent folders, and returns the
     * file.
     */
    private fun png(file: File, width: Int, height: Int) = file.apply {
        parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 30)) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * An image container whose FileHash names the file with its extension and declares 1200 by
     * 300, a 4:1 ratio.
     */
    private fun image(id: String, hash: String) =
        "<Container Type=\"Image\" Id=\"$id\"><Property Name=\"FileHash\" Value=\"$hash\" MediaType=\"Image\" Width=\"1200\" Height=\"300\" /></Container>\n"

    /** The home starts with a banner, the same banner again and an image the server lacks, then a link to the user's photos. */
    @Before
    fun data() {
        data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        // Only banner.png is written to the server's media folder; gone.png never exists there.
        png(File(data, "media/banner.png"), 1200, 300)
        val xml = File(data, "content/data.xml")
        xml.writeText(xml.readText().replace("<Container Type=\"Dashboard\"", image("banner", "banner.png") + image("again", "banner.png") +
            image("gone", "gone.png") + "<Container Type=\"Link\" Id=\"photos\" Title=\"My photos\"><Property Name=\"TargetName\" Value=\"{pictures}\" /></Container>\n" +
            "<Container Type=\"Dashboard\""))
        app = AppRun(data)
    }

    @After
    fun stop() = app.stop()

    /**
     * Visible thumbnails whose bound file has this name; both banner cards share a name.
     */
    private fun thumbnails(name: String) = app.shown<FileThumbnailView>().filter { it.file?.fileName == name }

    /**
     * The bitmap that the card's single ImageView shows, or null while it shows a placeholder or
     * nothing.
     */
    private fun shownBitmap(view: FileThumbnailView) = (app.shown<ImageView>(view).single().drawable as? BitmapDrawable)?.bitmap

    /**
     * Resource requests the server received for this hash and extension.
     */
    private fun resourceRequests(name: String) = app.server.received.filter { it.getString("Type") == "RequestResource" && it.getString("HashWithExtension") == name }

    @Test
    fun contentImagesAreDownloadedOnceAndScaledToTheScreenWidth() {
        app.signIn()
        app.runUntil { thumbnails("banner.png").size == 2 && thumbnails("banner.png").all { shownBitmap(it) != null } && thumbnails("gone.png").singleOrNull()?.file?.state == 4 }

        val width = thumbnails("banner.png")[0].width
        val screen = app.activity.resources.displayMetrics.widthPixels
        // The card width is at least nine tenths of the screen width but below the full width; on
        // a 1000 px screen, 900 to 999.
        assertTrue(width in screen * 9 / 10 until screen)
        // The scaled copy is cached as the name plus a dot and the width, and it keeps the 4:1
        // ratio: a width of 960 gives a height of 240.
        val scaled = BitmapFactory.decodeFile(File(AppUtils.directoryFiles, "banner.png.$width").path)
        assertEquals(listOf(width, width / 4), listOf(scaled.width, scaled.height))
        assertEquals(listOf(width, width), thumbnails("banner.png").map { shownBitmap(it)!!.width })
        // Two cards with the same hash lead to one server request.
        assertEquals(1, resourceRequests("banner.png").size)
        // The image the server lacks keeps its placeholder, and nothing of it is left on disk.
        assertNull(shownBitmap(thumbnails("gone.png").single()))
        // Only the original and one scaled copy are on disk; the missing image left nothing
        // behind.
        assertEquals(listOf("banner.png", "banner.png.$width"), AppUtils.directoryFiles.list()!!.filter { it.startsWith("banner") || it.startsWith("gone") }.sorted())
    }

    @Test
    fun aSharedDownloadGoesOnWhenOneOfItsCardsLetsGoOfIt() {
        app.signIn()
        app.runUntil { thumbnails("banner.png").size == 2 && thumbnails("banner.png").all { shownBitmap(it) != null } }
        // Deleting the cached files makes the next binding download again.
        AppUtils.directoryFiles.listFiles()!!.filter { it.name.startsWith("banner") }.forEach { it.delete() }

        // The banner is fetched again for both cards; while the server works on it, one card lets go
        // of its file and takes it again, as a reused card does.
        val cards = thumbnails("banner.png")
        val files = cards.map { it.file }
        // Holding the server state's monitor keeps the server from finishing the request while the
        // cards are unbound and rebound.
        synchronized(app.server.state) {
            cards.forEach { it.file = null }
            cards.forEachIndexed { i, card -> card.file = files[i] }
            app.settle()
            // One card drops and retakes its file while the download runs; the download must still
            // complete for both.
            cards[1].file = null
            cards[1].file = files[1]
            app.settle()
        }
        app.runUntil { files.all { it?.state == 3 } }
        // Two requests in all: the first download and one shared re-download, not one per card.
        assertEquals(2, resourceRequests("banner.png").size)
    }

    @Test
    fun aPickedProfilePhotoIsUploadedKeptAndShared() {
        val photo = png(File(folder.root, "Pictures/holiday.png"), 300, 200)
        val bytes = photo.readBytes()
        // onProfile runs while the profile screen is up during sign-in: the first thumbnail opens
        // a dialog whose item 1 starts the image picker, and the result returns the photo's file
        // URI.
        app.signIn(onProfile = {
            app.touch(app.shown<FileThumbnailView>().first())
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            app.settle()
            val pick = shadowOf(app.activity).nextStartedActivity
            assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
            shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            app.settle()
        })
        app.runUntil { app.server.received.any { it.getString("Type") == "RequestUserUpdate" } }

        // Exactly one upload reached the server, and its bytes equal the picked file, so the image
        // was sent unchanged.
        val upload = synchronized(app.server.state) { app.server.state.uploads.values.single() }
        assertArrayEquals(bytes, upload.bytes)
        val sent = app.server.received.filter { it.getString("Type").startsWith("RequestResourceUpload") || it.getString("Type") == "RequestUserUpdate" }
        // The upload comes before the user update, which refers to it by hash.
        assertEquals(listOf("RequestResourceUpload", "RequestUserUpdate"), sent.map { it.getString("Type") })
        assertEquals(upload.hash, sent[1].getJSONObject("User").getJSONObject("Photo").getString("Hash"))
        val name = "${upload.hash}.png"
        // The photo is kept in the files directory under its hash and extension, so no later
        // download is needed.
        assertArrayEquals(bytes, File(AppUtils.directoryFiles, name).readBytes())

        // Back in the app, the photo is among the user's pictures, shown from the kept file.
        app.controller.pause().resume()
        // The resume sends a second pictures request; the wait also needs none left pending in the
        // model.
        app.runUntil { app.server.received.count { it.getString("Type") == "RequestPictures" } == 2 && app.activity._model.requests.none { it is RequestPictures } }
        app.tap("My photos")
        app.runUntil { thumbnails(name).any { shownBitmap(it) != null } }
        // No resource request was made for the photo, because it is shown from the kept file.
        assertEquals(emptyList<Any>(), resourceRequests(name))

        // Opened in the slider, a tap shares it through the FileProvider.
        app.touch(thumbnails(name).single())
        app.runUntil { "1/1" in app.texts() }
        app.tap("1/1")
        val share = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        // The shared URI points into the provider's shares path with the file name, and the intent
        // grants read access.
        assertEquals("content://com.dgtl.obermark.provider/shares/$name", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The file is copied into the shares directory, and no .download file remains in the files
        // directory.
        assertArrayEquals(bytes, File(AppUtils.directoryShares, name).readBytes())
        assertFalse(File(AppUtils.directoryFiles, "$name.download").exists())
    }

    @Test
    fun aPhotoPickedWithoutAFilePathIsReadFromItsUri() {
        val bytes = png(File(folder.root, "holiday.png"), 300, 200).readBytes()
        val uri = Uri.parse("content://picker.example/media/1000")
        // Registers the provider for the URI's authority, so queries on the picked URI return a
        // row without a path.
        Robolectric.setupContentProvider(PickerProvider::class.java, "picker.example")
        app.signIn(onProfile = {
            shadowOf(app.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
            app.touch(app.shown<FileThumbnailView>().first())
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            app.settle()
            shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
            app.settle()
        })
        app.runUntil { app.server.received.any { it.getString("Type") == "RequestUserUpdate" } }
        assertArrayEquals(bytes, synchronized(app.server.state) { app.server.state.uploads.values.single() }.bytes)
    }
}
