package app.handlers

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.agenda.BaseCardView
import app.overlay.TabBarView
import app.widget.CustomButton
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.dgtl.obermark.R
import java.io.File
import java.net.BindException
import java.net.URI
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * The app as a user starts it: MainActivity, signed in through its screens (privacy, login,
 * notifications skipped, profile saved) until the home screen shows, against the stand-in server
 * that serve starts on the port of the app's own server_url. Taps and typing go to the views on
 * screen.
 */
class SignedInApp(val server: StubServer, identifier: String = "anna@example.org", password: String = "anna") {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    val model get() = activity._model
    val database get() = activity._database

    init {
        controller.setup()
        idle()
        tap("Agree")
        fields()[0].apply { requestFocus(); setText(identifier) }
        fields()[1].apply { requestFocus(); setText(password) }
        tap("Log in")
        until { model.eventQueue.peek() is ContainerWizardNotifications }
        tap("Skip")
        tap("Save")
        until { model.eventQueue.peek() is ContainerHome && model.requests.isEmpty() }
    }

    companion object {
        fun serve(data: File): StubServer {
            val port = URI(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port
            // Another run may still hold the port for a moment.
            repeat(60) {
                try { return StubServer(port, data).apply { start() } } catch (e: BindException) { Thread.sleep(1000) }
            }
            return StubServer(port, data).apply { start() }
        }
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    /** Runs the main looper (animations, batching, replies) for a moment. */
    fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    fun until(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
        }
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun shown(root: View = activity.window.decorView) = views(root).filter { it.isShown }

    fun texts(root: View) = shown(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun fields() = shown().filterIsInstance<EditText>()

    fun tap(label: String) = click(shown().filterIsInstance<CustomButton>().last { it.parameters.text == label })

    fun tab(title: String) = click(shown().filterIsInstance<TabBarView.TabButton>().single { it.container.title == title })

    /** The card on screen that shows the text. */
    fun card(text: String) = shown().filterIsInstance<BaseCardView>().last { text in texts(it) }

    fun click(view: View) {
        view.performClick()
        idle()
    }
}
