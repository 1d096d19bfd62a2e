package app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import com.alsator.template.MainActivity

/**
 * The model's settings and users live in the database: after a restart the signed-in user comes
 * back from it and the app opens at home, not at the privacy page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestartTest {
    private val app = AppRun()

    @After
    fun stop() = app.server.stop()

    @Test
    fun aRestartKeepsTheSignedInUser() {
        app.signIn()
        val userId = app.activity._model.user.id
        app.controller.pause().stop().destroy()

        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = again.get()._model
        assertEquals(userId, model.user.id)
        assertEquals("Anna", model.user.getMetadataValue(1))
        assertTrue(model.user.isAuthenticated)
        assertTrue(model.eventQueue.none { it is com.alsator.template.valueObjects.ContainerTerms })
        again.pause().stop().destroy()
    }
}
