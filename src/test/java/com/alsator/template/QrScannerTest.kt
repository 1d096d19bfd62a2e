/*
 * Tests the QR scanner screens by playing the camera's part. Once the permission is granted, scan
 * creates the preview surface if needed. It then feeds one preview frame holding a QR code, which
 * the ZXing scanner view decodes. The test follows where each scanned text leads: nowhere, a
 * container by id, a web page, or the seller page. camera() reaches the Camera through a private
 * field of the scanner view by reflection.
 */
package com.alsator.template

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.webkit.WebView
import app.AppRun
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraPreview
import me.dm7.barcodescanner.core.CameraWrapper
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

/** {qrscan} and {qrscan_seller}: the camera screen, fed frames holding QR codes as the camera would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScannerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app by lazy {
        AppRun(InfoItems.data(folder.newFolder("data"), InfoItems.link("Scan", "{qrscan}") + InfoItems.link("Seller scan", "{qrscan_seller}")))
    }

    @After
    fun stop() = app.stop()

    /**
     * The camera sits in BarcodeScannerView's private mCameraWrapper, read by reflection, and is
     * null while no scanner view is shown or no camera is open.
     */
    private fun camera(): Camera? = app.shown<ZXingScannerView>().firstOrNull()?.let { view ->
        BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }.get(view) as CameraWrapper?
    }?.mCamera

    /** The camera's part: the preview surface once it exists, then one frame showing the text as a QR code. */
    private fun scan(text: String) {
        app.runUntil { camera() != null && app.shown<CameraPreview>().isNotEmpty() }
        val camera = camera()!!
        // The surface is set up only once, because a later scan on the same camera finds it
        // already previewing.
        if (!shadowOf(camera).isPreviewing) {
            val preview = app.shown<CameraPreview>().first()
            val holder = shadowOf(preview).fakeSurfaceHolder
            // The delegate differs from the fake holder only in getSurface, which returns a real
            // Surface on a SurfaceTexture.
            val withSurface = object : SurfaceHolder by holder { override fun getSurface() = Surface(SurfaceTexture(false)) }
            holder.callbacks.toList().forEach { it.surfaceCreated(withSurface); it.surfaceChanged(withSurface, 0, preview.width, preview.height) }
        }
        val size = camera.parameters.previewSize
        // The code is a square half the preview's height, so it fits inside the frame with margins
        // around it.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2)
        // NV21 layout: width × height luma bytes, then half as many chroma bytes; luma -1 is 255,
        // white, and chroma -128 is 128, neutral. A 640 by 480 preview gives 460800 bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        val left = (size.width - code.width) / 2
        val top = (size.height - code.height) / 2
        // Dark modules become luma 0 in the centred square, at index row times width plus column.
        for (y in 0 until code.height) for (x in 0 until code.width) if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0
        shadowOf(camera).invokePreviewCallback(frame)
        // settle lets the decode result be handled before the test looks at the screen.
        app.settle()
    }

    private fun open(link: String) {
        app.tapTab("Info")
        app.runUntil { link in app.texts() }
        app.tap(link)
    }

    /**
     * The address last loaded by the single shown WebView, or null when none or several are shown.
     */
    private fun page(): String? = app.shown<WebView>().singleOrNull()?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun scansOpenWebAddressesAndContainersOrRearmAndTheSellerScanOpensTheSellerPage() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        app.signIn()
        open("Scan")

        // The camera permission is asked; the user grants it.
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // 0 is PERMISSION_GRANTED, matching the grant on the shadow application.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))

        // A text that names nothing leaves the scanner open and armed: the next code is read.
        scan("no such page")
        assertTrue(app.shown<ZXingScannerView>().isNotEmpty())
        scan("about")
        // The text about is the id of the About container, so it opens and the scanner closes.
        app.runUntil { "About" in app.texts() && app.shown<ZXingScannerView>().isEmpty() }
        open("Scan")
        scan("https://example.org/x")
        app.runUntil { page() == "https://example.org/x" }

        // The seller scan opens the seller page in the app, personalised, with the scan as its first parameter.
        open("Seller scan")
        scan("a b&c")
        // The scanned text goes percent-encoded into the first query parameter, so a b&c becomes
        // a%20b%26c, and more parameters follow it.
        app.runUntil { page()?.startsWith("https://seller.example/Seller?scan=a%20b%26c&") == true }
    }
}
