package com.alsator.template

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.alsator.template.valueObjects.ContainerTicket
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** {qrcode}: the ticket shows the event, the attendee and a QR code of the user's ticket code. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketQrTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var app: SignedInApp

    @After
    fun stopServer() { if (::app.isInitialized) app.server.stop() }

    @Test
    fun ticketShowsTheEventAndAQrCodeOfTheTicketCode() {
        val link = "<Container Type=\"Link\" Id=\"ticket\" Title=\"My ticket\"><Property Name=\"TargetName\" Value=\"{qrcode}\" /></Container>"
        app = SignedInApp(folder.newFolder("data"), link)
        app.tapTab("Info")
        app.tap("My ticket")
        assertTrue(app.stack.peek() is ContainerTicket)
        app.runUntil { app.views().any { it.isShown && ((it as? ImageView)?.drawable is BitmapDrawable) } }
        assertTrue(app.texts().containsAll(listOf("Event", "Sample Summit", "Attendee", "Anna Berg")))
        val image = app.views().first { it.isShown && ((it as? ImageView)?.drawable is BitmapDrawable) } as ImageView
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("SUMMIT-0001", code.text)
    }
}
