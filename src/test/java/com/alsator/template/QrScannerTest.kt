package com.alsator.template

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerWebsite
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
    private lateinit var app: SignedInApp

    @After
    fun stopServer() { if (::app.isInitialized) app.server.stop() }

    private fun camera(): Camera? = app.views().filterIsInstance<ZXingScannerView>().firstOrNull { it.isShown }?.let { view ->
        BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }.get(view) as CameraWrapper?
    }?.mCamera

    /** The camera's part: the preview surface once it exists, then one frame showing the text as a QR code. */
    private fun scan(text: String) {
        app.runUntil { camera() != null && app.views().any { it is CameraPreview && it.isShown } }
        val camera = camera()!!
        if (!shadowOf(camera).isPreviewing) {
            val preview = app.views().first { it is CameraPreview && it.isShown }
            val holder = shadowOf(preview as CameraPreview).fakeSurfaceHolder
            val withSurface = object : SurfaceHolder by holder { override fun getSurface() = Surface(SurfaceTexture(false)) }
            holder.callbacks.toList().forEach { it.surfaceCreated(withSurface); it.surfaceChanged(withSurface, 0, preview.width, preview.height) }
        }
        val size = camera.parameters.previewSize
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2)
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        val left = (size.width - code.width) / 2
        val top = (size.height - code.height) / 2
        for (y in 0 until code.height) for (x in 0 until code.width) if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0
        shadowOf(camera).invokePreviewCallback(frame)
        app.idle()
    }

    @Test
    fun scansOpenWebsitesAndNodesOrRearmAndTheSellerScanOpensTheSellerPage() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val links = listOf("Scan" to "{qrscan}", "Seller scan" to "{qrscan_seller}")
            .joinToString("") { (title, target) -> "<Container Type=\"Link\" Id=\"${title.lowercase().replace(' ', '-')}\" Title=\"$title\"><Property Name=\"TargetName\" Value=\"$target\" /></Container>" }
        app = SignedInApp(folder.newFolder("data"), links)
        app.tapTab("Info")
        app.tap("Scan")
        val scanner = app.stack.peek() as ContainerScanner

        // The camera permission is asked; the user grants it.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        scan("no such page")
        assertTrue(app.stack.peek() === scanner)
        scan("about")
        assertEquals("About", (app.stack.peek() as ContainerFolder).title)
        app.tapTab("Info")
        app.tap("Scan")
        scan("https://example.org/x")
        assertEquals("https://example.org/x", (app.stack.peek() as ContainerWebsite).url)

        app.tapTab("Info")
        app.tap("Seller scan")
        scan("a b&c")
        val page = app.stack.peek() as ContainerWebsite
        // The page is opened personalised, with the scan as its first parameter.
        assertTrue(page.url!!.startsWith("https://seller.example/Seller?scan=a%20b%26c&"))
        assertTrue(page.embedded)
    }
}
