package com.alsator.template

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.view.SurfaceView
import app.agenda.PhotoboothPictureCallback
import app.agenda.PhotoboothView
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

/** {moments}: the camera with the overlays; a capture gets the chosen overlay drawn on, and is shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoboothShareTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var app: SignedInApp

    @After
    fun stopServer() { if (::app.isInitialized) app.server.stop() }

    /** An overlay: a frame of the colour around a transparent middle. */
    private fun overlay(file: File, color: Int) = file.apply {
        parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 100) for (y in 0 until 100) if (x < 10 || y < 10 || x >= 90 || y >= 90) bitmap.setPixel(x, y, color)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun captureGetsTheChosenOverlayAndIsShared() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val data = folder.newFolder("data")
        overlay(File(data, "media/red.png"), Color.RED)
        overlay(File(data, "media/blue.png"), Color.BLUE)
        val frames = listOf("red", "blue").joinToString("") { "<Container Type=\"Image\" Id=\"$it\"><Property Name=\"FileHash\" Value=\"$it.png\" MediaType=\"Image\" /></Container>" }
        app = SignedInApp(data, "<Container Type=\"Link\" Id=\"moments\" Title=\"Moments\"><Property Name=\"TargetName\" Value=\"{moments}\" /></Container>" +
            "<Container Type=\"Photobooth\" Id=\"booth\" Title=\"Photo booth\">$frames</Container>")
        app.tapTab("Info")
        app.tap("Moments")
        val booth = app.stack.peek() as ContainerPhotobooth
        val screen = app.views().filterIsInstance<PhotoboothView>().single { it.isShown }

        // The host's part: the preview surface comes up, and the camera opens on it.
        val surface = app.views().filterIsInstance<SurfaceView>().single { it.isShown }
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(shadowOf(surface).fakeSurfaceHolder) }
        assertTrue(screen.camera != null)

        // The second overlay is chosen; both are loaded from the server.
        screen.imageButtons[1].performClick()
        val chosen = booth.images[1].file!!.fileName
        app.runUntil { booth.images.all { it.file!!.localFile != null } }

        // The camera delivers a green photo.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        PhotoboothPictureCallback(screen).onPictureTaken(jpeg.toByteArray(), screen.camera)
        app.idle()
        val share = app.stack.peek() as ContainerPhotoboothShare
        val photo = share.file!!.cacheFile!!
        assertEquals("shares/photobooth.jpg", photo.relativeTo(app.activity.filesDir).path)
        val merged = BitmapFactory.decodeFile(photo.path)
        val edge = merged.getPixel(merged.width / 2, 2)
        val middle = merged.getPixel(merged.width / 2, merged.height / 2)
        assertTrue(if (chosen == "blue.png") Color.blue(edge) > 200 && Color.red(edge) < 60 else Color.red(edge) > 200 && Color.blue(edge) < 60)
        assertTrue(Color.green(middle) > 200 && Color.red(middle) < 60)

        // The share screen shows it; Share hands it out through the FileProvider.
        app.runUntil { app.texts().containsAll(listOf("Post", "Share")) }
        val bytes = photo.readBytes()
        app.runUntil { app.tap("Share"); shadowOf(app.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("content://com.dgtl.obermark.provider/shares/photobooth.jpg", intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertArrayEquals(bytes, photo.readBytes())
    }
}
