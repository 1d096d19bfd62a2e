/*
 * Tests the ticket screen reached from an Info link whose target is {qrcode}, running under
 * Robolectric with native graphics so the drawn QR bitmap holds real pixels. The first test signs
 * in, opens the link, waits for a TicketQrView, checks the labels and values, then decodes the QR
 * image with ZXing and compares it with the ticket code. The second test edits users.json to
 * remove Ben's ticket code, then checks that the same link opens nothing. Each test gets its own
 * data folder and app through the lazy properties, and stop() shuts the app down afterwards.
 */
package com.alsator.template

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import app.AppRun
import app.agenda.TicketQrView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** {qrcode}: the ticket shows the event, its date, the attendee and a QR code of the user's ticket code. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketQrTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * This is lazy because newFolder only works once the rule has created the temporary root. It
     * also lets a test edit users.json before the app is first built over the folder.
     */
    private val data by lazy { InfoItems.data(folder.newFolder("data"), InfoItems.link("My ticket", "{qrcode}")) }
    private val app by lazy { AppRun(data) }

    @After
    fun stop() = app.stop()

    @Test
    fun ticketShowsTheEventAndAQrCodeOfTheTicketCode() {
        app.signIn()
        app.tapTab("Info")
        app.runUntil { "My ticket" in app.texts() }
        app.tap("My ticket")
        app.runUntil { app.shown<TicketQrView>().isNotEmpty() }
        // This is a lambda so each call searches the views shown at that moment. single() throws
        // if more than one ticket view is shown.
        val qr = { app.views(app.shown<TicketQrView>().single()).filterIsInstance<ImageView>().firstOrNull { it.drawable is BitmapDrawable } }
        app.runUntil { qr() != null }
        val texts = app.texts()
        assertTrue(texts.containsAll(listOf("Event", "Sample Summit", "Attendee", "Anna Berg")))
        // The date is taken as the text that directly follows the "Date" label.
        assertTrue("2027" in texts[texts.indexOf("Date") + 1])
        val bitmap = (qr()!!.drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB ints row by row with a stride of width, which is the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // decode throws if no QR code is found in the image, which fails the test.
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("SUMMIT-0001", code.text)
    }

    @Test
    fun withoutATicketCodeTheLinkOpensNothing() {
        val users = File(data, "users.json")
        // This only has an effect if this exact text, with its leading comma and space, appears in
        // users.json. The app is built only afterwards, at signIn.
        users.writeText(users.readText().replace(", \"16\": \"SUMMIT-0002\"", ""))
        app.signIn("ben@example.org", "ben")
        app.tapTab("Info")
        app.runUntil { "My ticket" in app.texts() }
        app.tap("My ticket")
        assertTrue(app.shown<TicketQrView>().isEmpty() && "Attendee" !in app.texts())
    }
}
