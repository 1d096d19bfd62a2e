package com.alsator.template

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.overlay.TabBarView
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.google.firebase.provider.FirebaseInitProvider
import http.HttpClient
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * The app as a user starts it, against the stand-in server with the sample data plus the
 * containers a test puts into the Info tab: MainActivity is launched (with the Firebase part the
 * host starts at process start) and anna signs in through the onboarding screens' commands.
 */
class SignedInApp(data: File, infoItems: String = "", allowPush: Boolean = false) {
    val server: StubServer
    val activity: MainActivity
    val stack get() = activity._model.eventQueue

    init {
        File("stubs/server/data").copyRecursively(data, true)
        val xml = File(data, "content/data.xml")
        xml.writeText(xml.readText().replace("<Container Type=\"Website\" Id=\"info-website\"", "$infoItems<Container Type=\"Website\" Id=\"info-website\""))
        server = StubServer(0, data).apply { start() }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dgtl.obermark.firebaseinitprovider")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        HttpClient.serverUrl = "http://127.0.0.1:${server.port}/"
        runUntil { (stack.peek() as? ContainerTerms)?.acceptCommand != null }
        (stack.peek() as ContainerTerms).acceptCommand!!.dispatch(null, false)
        runUntil { (stack.peek() as? ContainerLogin)?.loginCommand != null }
        val login = stack.peek() as ContainerLogin
        login.identifier = "anna@example.org"
        login.password = "anna"
        login.loginCommand!!.dispatch(null, false)
        runUntil { (stack.peek() as? ContainerWizardNotifications)?.allowCommand != null }
        val wizard = stack.peek() as ContainerWizardNotifications
        if (allowPush) {
            wizard.allowCommand!!.dispatch(null, false)
            activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        } else {
            wizard.skipCommand!!.dispatch(null, false)
        }
        runUntil { (stack.peek() as? ContainerProfile)?.saveCommand != null }
        (stack.peek() as ContainerProfile).saveCommand!!.dispatch(null, false)
        runUntil { activity._model.navigation.items.isNotEmpty() && stack.size == 1 && stack.peek() !is ContainerProfile }
    }

    /** Runs the main looper (requests, replies, layout) until the condition holds. */
    fun runUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts() = views().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    /** Taps the tab bar's button of the tab with this title. */
    fun tapTab(title: String) {
        views().filterIsInstance<TabBarView.TabButton>().first { it.container.title == title }.performClick()
        idle()
    }

    /** Taps the shown view with this text, or the nearest of its parents that takes taps. */
    fun tap(text: String) {
        runUntil { views().any { it.isShown && (it as? TextView)?.text?.toString() == text } }
        var view: View = views().first { it.isShown && (it as? TextView)?.text?.toString() == text }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }
}
