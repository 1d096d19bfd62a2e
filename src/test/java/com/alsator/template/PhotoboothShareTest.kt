/*
 * Tests the photo booth screen using Robolectric camera shadows. GreenCamera answers every capture
 * with a solid green JPEG, and BusyCamera makes opening the camera throw. The app is built lazily
 * so a test can change overlays first; each overlay becomes a PNG plus an Image container inside a
 * Photobooth container reached from an Info link. openCamera navigates there and fires
 * surfaceCreated. The tests then check the merged capture, sharing and posting, and the cases of
 * no overlays and a busy camera.
 */
package com.alsator.template

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.Uri
import android.view.SurfaceView
import app.AppRun
import app.agenda.PhotoboothView
import app.ui.theme.IconFont
import app.widget.CustomButton
import app.widget.FileThumbnailView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/** {moments}: the camera with the overlays; a capture gets the chosen overlay drawn on, and is shared and posted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PhotoboothShareTest.GreenCamera::class])
class PhotoboothShareTest {
    /** The camera's part: a picture taken is a green photo. */
    @Implements(Camera::class)
    class GreenCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // A 400 by 300 photo in pure green lets the test tell the photo's pixels from any
            // overlay colour.
            val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            // Only the JPEG callback is served, and !! throws if the app passes none.
            jpeg!!.onPictureTaken(ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray(), null)
        }
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera::class)
    class BusyCamera : ShadowCamera() {
        companion object {
            /**
             * Both open overloads throw, with and without a camera id, so whichever one the app
             * calls fails.
             */
            @JvmStatic @Implementation(methodName = "open") fun openInUse(cameraId: Int): Camera = throw RuntimeException("Fail to connect to camera service")
            @JvmStatic @Implementation(methodName = "open") fun openInUse(): Camera = throw RuntimeException("Fail to connect to camera service")
        }
    }

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Read only when app is first built, so a test can clear it before that, as the no-overlay
     * test does.
     */
    private var overlays = listOf("red" to Color.RED, "blue" to Color.BLUE)
    /**
     * Lazy, so building the data waits for the TemporaryFolder rule to be applied and for any
     * change to overlays.
     */
    private val app by lazy {
        val data = folder.newFolder("data")
        overlays.forEach { (name, color) -> overlay(File(data, "media/$name.png"), color) }
        // Each FileHash equals the file name written under media above, which ties the container
        // to its PNG.
        val frames = overlays.joinToString("") { "<Container Type=\"Image\" Id=\"${it.first}\"><Property Name=\"FileHash\" Value=\"${it.first}.png\" MediaType=\"Image\" /></Container>" }
        AppRun(InfoItems.data(data, InfoItems.link("Moments", "{moments}") + "<Container Type=\"Photobooth\" Id=\"booth\" Title=\"Photo booth\">$frames</Container>"))
    }

    @After
    fun stop() = app.stop()

    /** An overlay: a frame of the colour around a transparent middle. */
    private fun overlay(file: File, color: Int) = file.apply {
        parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Only a 10 pixel border takes the colour, and the 80 by 80 middle stays transparent, so a
        // merged capture keeps the photo there.
        for (x in 0 until 100) for (y in 0 until 100) if (x < 10 || y < 10 || x >= 90 || y >= 90) bitmap.setPixel(x, y, color)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Samples x = width/2, y = 2, a point inside an overlay's coloured frame.
     */
    private fun Bitmap.edge() = getPixel(width / 2, 2)

    /** Opens the photobooth from its link; the host's part: the preview surface comes up, and the camera opens on it. */
    private fun openCamera(): PhotoboothView {
        // Registers one front-facing camera with orientation 270 for the booth to find.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        app.signIn()
        app.tapTab("Info")
        app.runUntil { "Moments" in app.texts() }
        app.tap("Moments")
        app.runUntil { app.shown<PhotoboothView>().isNotEmpty() }
        val surface = app.shown<SurfaceView>().single()
        // The fake holder does not create a surface on its own, so the callbacks are called by
        // hand; toList iterates over a copy of the callbacks.
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(shadowOf(surface).fakeSurfaceHolder) }
        return app.shown<PhotoboothView>().single()
    }

    @Test
    fun captureGetsTheChosenOverlayAndIsShared() {
        openCamera()

        // Both overlays are loaded from the server onto their buttons; the user picks the second.
        fun buttons() = app.shown<PhotoboothView>().single().imageButtons.map { it as CustomButton }
        // The overlays arrive later than the screen, so the wait lasts until every button holds a
        // bitmap.
        app.runUntil { buttons().all { it.image is BitmapDrawable } }
        val buttons = buttons()
        // The expected frame colour is read from the chosen button instead of being assumed.
        val chosen = (buttons[1].image as BitmapDrawable).bitmap.edge()
        app.touch(buttons[1])
        app.tap(IconFont.getGlyph(IconFont.IconType.CameraCircle))

        // The photo, with the chosen overlay drawn on, is kept and shown on the share screen.
        val photo = File(app.activity.filesDir, "shares/photobooth.jpg")
        app.runUntil { "Share" in app.texts() && app.shown<FileThumbnailView>().any { it.file?.cacheFile == photo } }
        val merged = BitmapFactory.decodeFile(photo.path)
        val middle = merged.getPixel(merged.width / 2, merged.height / 2)
        // A tolerance of 60 per channel allows for JPEG compression and scaling when the merged
        // edge is compared with the overlay colour.
        assertTrue(Color.blue(merged.edge()) - Color.blue(chosen) in -60..60 && Color.red(merged.edge()) - Color.red(chosen) in -60..60)
        // A green middle shows the overlay's transparent centre left the photo visible.
        assertTrue(Color.green(middle) > 200 && Color.red(middle) < 60)

        // Share hands it out through the FileProvider, unchanged.
        val bytes = photo.readBytes()
        app.tap("Share")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        // Share hands out a content Uri under the shares path, and the bytes compared next show
        // the file was not rewritten.
        assertEquals("content://com.dgtl.obermark.provider/shares/photobooth.jpg", intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertArrayEquals(bytes, photo.readBytes())

        // Post puts it into the feed, with the photo, and closes the share screen.
        app.tap("Post")
        // Posting stores a message with a Resource on the server and closes the share screen.
        app.runUntil { app.server.state.messages.values.any { it.optJSONObject("Resource") != null } && "Share" !in app.texts() }
    }

    @Test
    fun aPhotoboothWithoutOverlaysOpensTheCameraAndACaptureStaysThere() {
        overlays = emptyList()
        openCamera()
        app.tap(IconFont.getGlyph(IconFont.IconType.CameraCircle))
        assertTrue(app.shown<PhotoboothView>().isNotEmpty() && "Share" !in app.texts())
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun aCameraInUseLeavesTheScreenWithoutAPreview() {
        val booth = openCamera()
        app.tap(IconFont.getGlyph(IconFont.IconType.CameraCircle))
        // A null camera shows the failed open was caught, and the shutter then leads nowhere.
        assertTrue(booth.camera == null && app.shown<PhotoboothView>().isNotEmpty() && "Share" !in app.texts())
    }
}
