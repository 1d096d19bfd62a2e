package com.alsator.template

import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.agenda.TemplateScreen
import app.widget.CustomButton
import com.dgtl.obermark.R
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer

/**
 * Starts the stand-in server at the app's own server address, on a copy of the sample data that
 * [prepare] may change, then the app as Android would (Firebase's provider, MainActivity), and
 * taps, types and reads its screens as a user would.
 */
class AppDriver(prepare: (File) -> Unit = {}) {
    val context = RuntimeEnvironment.getApplication()
    val server: StubServer
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        val data = File(context.cacheDir, "server-data")
        File("stubs/server/data").copyRecursively(data, true)
        prepare(data)
        server = StubServer(Uri.parse(context.getString(R.string.server_url)).port, data).apply { start() }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${context.packageName}.firebaseinitprovider")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    fun stop() = server.stop()

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup && view.isShown) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun text(view: View) = (view as? TextView)?.text?.toString()

    fun idle(times: Int = 3) = repeat(times) {
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }

    fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle(1)
        }
    }

    /** The screen on top. */
    fun screen(): TemplateScreen = views().filterIsInstance<TemplateScreen>().last { it.isShown }

    fun shows(text: String) = views(screen()).any { it.isShown && text(it) == text }

    /** The button showing [text], on the screen or in the navigation bar. */
    fun button(text: String): CustomButton =
        views().filterIsInstance<CustomButton>().last { button -> views(button).any { text(it) == text } }

    fun tap(text: String) {
        button(text).performClick()
        idle()
    }

    /** The text field labelled [label]: the field before the label, or the first one after it. */
    fun field(label: String): EditText {
        val labelView = views(screen()).last { text(it) == label && it !is EditText }
        val siblings = (labelView.parent as ViewGroup).let { parent -> (0 until parent.childCount).map { parent.getChildAt(it) } }
        val index = siblings.indexOf(labelView)
        return (siblings.getOrNull(index - 1) as? EditText) ?: siblings.drop(index).filterIsInstance<EditText>().first()
    }

    fun type(label: String, text: String) {
        field(label).apply { requestFocus(); setText(text) }
        idle(1)
    }

    /** Taps the list row that shows [text]; [settle] lets the app run on after the tap. */
    fun row(text: String, settle: Boolean = true) {
        val list = views(screen()).filterIsInstance<ListView>().first()
        (0 until list.childCount).map { list.getChildAt(it) }.first { row -> views(row).any { text(it) == text } }.performClick()
        if (settle) idle()
    }

    fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun dialogText() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    fun dialogTap(text: String) {
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .map { dialog().getButton(it) }.first { it.text == text }.performClick()
        idle()
    }

    fun received(type: String) = server.received.filter { it.getString("Type") == type }
}
