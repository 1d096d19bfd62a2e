/*
 * Signs in, restarts the app through AppRun, lets it settle and then checks the rebuilt model. The
 * user id must match the one kept before the restart, metadata value 1 must be read back, and the
 * user must still be authenticated. No terms container may be queued on the event queue.
 */
package app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The model's settings and users live in the database: after a restart the signed-in user comes
 * back from it and the app opens at home with the stored content, not at the privacy page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestartTest {
    private val app = AppRun()

    @After
    fun stop() = app.stop()

    @Test
    fun aRestartKeepsTheSignedInUser() {
        app.signIn()
        // The id is kept before the restart so the user that the new model loads from the database
        // can be compared with it.
        val userId = app.activity._model.user.id
        app.restart()
        app.settle()
        val model = app.activity._model
        assertEquals(userId, model.user.id)
        assertEquals("Anna", model.user.getMetadataValue(1))
        assertTrue(model.user.isAuthenticated)
        assertTrue(model.eventQueue.none { it is com.alsator.template.valueObjects.ContainerTerms })
        // The home shows the stored content at once, before any reply of the server.
        assertTrue("Programme" in app.texts())
    }
}
