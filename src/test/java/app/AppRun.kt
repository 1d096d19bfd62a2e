/*
 * Drives the app end to end in a Robolectric test against a StubServer running in the same
 * process. Construction runs in a fixed order: server, content provider, graphics first use,
 * FileProvider cache reset, activity, then the serverUrl rewrite; restart repeats the last two
 * steps. Every action works on the visible view tree and then idles the main looper. runUntil
 * polls conditions that may read the server's state while holding its lock.
 */
package app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import app.overlay.TabBarView
import com.alsator.template.MainActivity
import com.google.firebase.provider.FirebaseInitProvider
import http.HttpClient
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StubServer

/**
 * The app as a user starts it: the stand-in server on a free port of this machine, Firebase's init
 * provider as Android runs it at process start, then MainActivity, whose server setting is pointed
 * at that port before its first request leaves.
 */
class AppRun(dataFolder: File = File("stubs/server/data")) {
    val server: StubServer
    var controller: ActivityController<MainActivity>
        private set
    /**
     * Always the current controller's activity, so it is a different object after restart.
     */
    val activity: MainActivity get() = controller.get()

    init {
        server = StubServer(0, dataFolder)
        server.start()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dgtl.obermark.firebaseinitprovider")
        // Android's runtime looks its JNI class references up at process start; the native graphics
        // host does it on first use, which aborts when that use is on a worker thread (images are
        // scaled on one), so a first use happens here, on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        // A new process starts with FileProvider's cache of folder roots empty; Robolectric keeps a
        // library's static state from one test to the next, where it names an earlier test's files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs after setup, once the app has set serverUrl; URL would throw on a null setting.
        pointAtServer()
    }

    private fun pointAtServer() {
        val setting = URL(HttpClient.serverUrl)
        // Only the port changes; the protocol, host and path are kept from the app's own setting.
        HttpClient.serverUrl = URL(setting.protocol, setting.host, server.port, setting.path).toString()
    }

    /** Closes the app and opens it again, as a user does: its database stays, and so does the server. */
    fun restart() {
        controller.pause().stop().destroy()
        // As in init, pointAtServer follows every new setup.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pointAtServer()
    }

    fun stop() {
        controller.pause().stop().destroy()
        server.stop()
    }

    /** Runs the main looper (animations, the 250 ms batching, the replies) until the condition, read under the server's lock, holds. */
    fun runUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        // The condition is evaluated inside synchronized(server.state) on every pass.
        while (!synchronized(server.state) { condition() }) {
            // With the default of 20 seconds the deadline falls 20000 ms after the call; once it
            // passes, the assertion fails and lists the visible texts.
            assertTrue("timed out; the screen shows ${texts()}", System.currentTimeMillis() < end)
            // Advances the main looper's clock by 100 ms, running whatever falls due, and the real
            // 10 ms sleep gives the server's threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** Lets the screen settle: transitions end and nothing is left to run now. */
    fun settle() {
        // Ten steps of 100 ms let one second of looper time pass.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS) }
    }

    /** The texts of the text views a user can see, in drawing order. */
    fun texts(): List<String> = views(activity.window.decorView).filterIsInstance<TextView>()
        .filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    /**
     * The fields come in tree order, so signIn takes the first as the identifier and the second as
     * the password.
     */
    fun edits(): List<EditText> = views(activity.window.decorView).filterIsInstance<EditText>().filter { it.isShown }

    /**
     * Goes through onboarding as a user does: privacy, login, notifications step (skipped, or allowed with the
     * system's question granted), profile (onProfile acts there before Save), home.
     */
    fun signIn(identifier: String = "anna@example.org", password: String = "anna", onProfile: () -> Unit = {}, allowPush: Boolean = false) {
        runUntil { "Agree" in texts() }
        tap("Agree")
        runUntil { "Log in" in texts() }
        type(edits()[0], identifier)
        type(edits()[1], password)
        tap("Log in")
        runUntil { "Skip" in texts() }
        tap(if (allowPush) "Allow notifications" else "Skip")
        // The last permission request is answered only when allowPush is set, and the zero-filled
        // IntArray marks every permission granted, since PERMISSION_GRANTED is 0.
        shadowOf(activity).lastRequestedPermission?.takeIf { allowPush }?.let {
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
        }
        runUntil { "Save" in texts() }
        onProfile()
        tap("Save")
        // Waits until the model has a language and the profile screen's Save is gone, then lets
        // the screen settle.
        runUntil { activity._model.language != null && "Save" !in texts() }
        settle()
    }

    /** Taps into the field and types the text, as a user would. */
    fun type(field: EditText, text: String) {
        field.requestFocus()
        // setText replaces the content at once; no key events are sent.
        field.setText(text)
        settle()
    }

    fun view(text: String): TextView = views(activity.window.decorView).filterIsInstance<TextView>()
        .last { it.isShown && it.text.toString() == text }

    fun tap(text: String) {
        var view: View = view(text)
        // Climbs from the text view to its nearest ancestor with a click listener, such as a label
        // inside a clickable row; if none is found it clicks the topmost view.
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
        settle()
    }

    /** A finger down and up on the middle of the view: whatever lies on top there gets the tap. */
    fun touch(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val (x, y) = at[0] + view.width / 2f to at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The event time is time + action * 50. ACTION_DOWN is 0 and ACTION_UP is 1, so the up
            // comes 50 ms after the down, and both share the same down time.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 50, action, x, y, 0))
        }
        settle()
    }

    /** Taps the tab bar's button of the tab with this title (tabs show only their icons). */
    fun tapTab(title: String) {
        // first throws NoSuchElementException when no tab has this title.
        views(activity.window.decorView).filterIsInstance<TabBarView.TabButton>().first { it.container.title == title }.performClick()
        settle()
    }

    fun screenshot(file: File) {
        val root = activity.window.decorView
        // Sized from the decor view's layout; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The views of a kind that a user can see, in drawing order. */
    inline fun <reified T : View> shown(root: View = activity.window.decorView): List<T> =
        views(root).filterIsInstance<T>().filter { it.isShown }

    /**
     * Depth first: a parent comes before its children, and the children come in index order.
     */
    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
