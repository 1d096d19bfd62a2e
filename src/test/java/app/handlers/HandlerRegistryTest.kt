/*
 * Checks the dispatch rules of the activity's controller by putting two Probe handlers at the
 * front and back of its handlers list, each recording into calls what reaches it. initItem must
 * reach both probes in list order. dispatchCommand must stop at the first handler that returns
 * true, so the last probe is never asked.
 */
package app.handlers

import app.AppRun
import app.model.Container
import com.alsator.template.valueObjects.ContainerFolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The registry of the running app hands every broadcast to all its handlers in their order, while a
 * command goes to one handler only: the first that claims it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HandlerRegistryTest {
    private val app = AppRun()
    private val calls = mutableListOf<String>()

    @After
    fun stop() = app.stop()

    /** A handler placed around the app's own ones, which notes what reaches it and claims nothing. */
    private inner class Probe(val name: String) :
        ContentController(app.activity._model, app.activity._database, app.activity, app.activity._controller) {
        override fun initItem(container: Container, includeRelations: Boolean) { calls += "$name init" }

        // Returning false lets the registry move on to the next handler, so a probe never ends a
        // dispatch itself.
        override fun dispatchCommand(clientHandler: Container, contextItem: Any?, inv: Boolean): Boolean {
            calls += "$name dispatch"
            return false
        }
    }

    @Test
    fun broadcastsReachEveryHandlerInOrderAndTheFirstClaimDecides() {
        app.runUntil { "Agree" in app.texts() }
        val registry = app.activity._controller
        // Index 0 puts this probe before the app's own handlers, while the plain add below puts
        // the other after them.
        registry.handlers.add(0, Probe("first"))
        registry.handlers.add(Probe("last"))
        val folder = ContainerFolder().apply { entries = listOf(Container()) }

        registry.initItem(folder, false)
        assertEquals(listOf("first init", "last init"), calls)

        // Navigation, in the middle, opens a folder with items: the last handler is not asked.
        calls.clear()
        assertTrue(registry.dispatchCommand(folder, null, true))
        assertEquals(listOf("first dispatch"), calls)
    }
}
