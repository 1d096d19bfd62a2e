/*
 * Runs a fresh install until both the privacy text and its Agree button are shown, then requires
 * the tab bar to have finished loading. It prints the shown texts and saves a screenshot of that
 * first screen under target.
 */
package app

import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: on a fresh install the chrome is built and the privacy page shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val app = AppRun()

    @After
    fun stop() = app.stop()

    @Test
    fun freshInstallShowsThePrivacyPage() {
        app.runUntil { "Privacy policy" in app.texts() && "Agree" in app.texts() }
        assertTrue(app.activity.tabBarView!!.isLoaded)
        println("The first screen shows: ${app.texts()}")
        app.screenshot(File("target/start.png"))
    }
}
