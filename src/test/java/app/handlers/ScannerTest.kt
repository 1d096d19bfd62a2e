package app.handlers

import android.app.Activity
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerWebsite
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StubServer

/** Scanner handler on the synced content: a scan opens a web address, a node, or re-arms; the seller scan. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val server = StubServer(0, File("stubs/server/data")).apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun scansOpenWebsitesNodesAndTheSellerPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = HandlerChain(activity, "http://127.0.0.1:${server.port}/", "files", "interface", "content")
        val navigation = NavigationCommandHandler(app.model, app.database, activity, app)
        val scanner = ScannerHandler(app.model, app.database, activity, app)
        app.handlers.add(1, navigation)
        app.handlers.add(scanner)
        navigation.register()
        scanner.register()
        val user = app.model.user
        user.id = 1
        app.model.project.id = 1
        user.isAuthenticated = true
        user.notifyPropertyChanged(null, null, "isAuthenticated")
        app.runUntil { app.model.language != null }
        val stack = app.model.eventQueue

        // {qrscan}: the scanner screen; what its camera decodes goes to the header.
        assertTrue(app.dispatchCommand(ContainerLink().apply { linkType = 14; setTitle("Scan") }, null, false))
        val screen = stack.peek() as ContainerScanner
        app.initItem(screen, false)
        assertEquals(1, screen.type)
        assertEquals("Scan", screen.title)
        assertTrue(screen.header!!.dispatch("  https://example.org/x ", false))
        assertEquals("https://example.org/x", (stack.peek() as ContainerWebsite).url)
        stack.pop()
        assertTrue(screen.header!!.dispatch("about", false))
        assertEquals("about", (stack.peek() as ContainerFolder).nodeId)
        stack.pop()
        assertFalse(screen.header!!.dispatch("no such node", false))
        assertSame(screen, stack.peek())

        // {qrscan_seller}: every scan opens the seller page with it.
        assertTrue(app.dispatchCommand(ContainerLink().apply { linkType = 15 }, null, false))
        val seller = stack.peek() as ContainerScanner
        app.initItem(seller, false)
        assertTrue(seller.header!!.dispatch("a b&c", false))
        val page = stack.peek() as ContainerWebsite
        assertEquals("https://seller.example/Seller?scan=a+b%26c", page.url)
        assertTrue(page.embedded)
    }
}
