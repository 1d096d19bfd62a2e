/*
 * Handles scanner screens. A link of type 14 or 15 pushes a ContainerScanner, initItem gives it a
 * header command, and handle processes scanned text sent through that command. Depending on the
 * scanner type and the text, the input is sent to the seller web page, to a website given by the
 * text itself, or to a project node whose id equals the text, always through the navigation
 * dispatch command. A successful scan raises a notification titled with the scanned value, and
 * releaseItem clears the header command.
 */
package app.handlers

import android.content.Context
import app.action.Command
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.inbox.text.NotificationHolder
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerWebsite
import app.model.Container
import app.data.ProjectXmlHandler
import app.collections.StringUtils
import java.net.URLEncoder

class ScannerHandler(
    model: MainViewModel,
    database: DatabaseHelper,
    context: Context,
    dataSource: DataSource
) : ContentController(model, database, context, dataSource) {
    /**
     * A scanner's header command is refused when that scanner is not on top of the event queue;
     * commands whose target is not a scanner fall through and return true.
     */
    override fun handle(command: Command, data: Any?, checkOnly: Boolean): Boolean {
        val target = command.target
        if (target is ContainerScanner) {
            val scanner = target
            if (command === scanner.header) {
                if (scanner !== model.eventQueue.peek()) {
                    return false
                }
                var value: String? = null
                val text = data as? String
                // Blank or non-string input leaves the value null, and the command reports false,
                // in checkOnly mode too. Other text is trimmed, so " abc " becomes "abc".
                if (!StringUtils.isBlank(text)) {
                    value = StringUtils.trim(text)
                }
                if (value == null) {
                    return false
                }
                if (!checkOnly) {
                    val type = scanner.type
                    val navigation = model.navigation
                    // Type 2 scanners always go to the embedded seller page with the URL-encoded
                    // value as the scan parameter, so "a b" is sent as "a+b". They report true
                    // even when no navigation command exists.
                    if (type == 2) {
                        val website = ContainerWebsite()
                        val builder = StringBuilder()
                        builder.append("https://seller.example/Seller")
                        builder.append("?scan=")
                        builder.append(
                            URLEncoder.encode(value, Charsets.UTF_8.name())
                        )
                        website.url = builder.toString()
                        website.embedded = true
                        val navigateCommand = navigation.dispatchCommand
                        if (navigateCommand != null) {
                            navigateCommand.dispatch(dataSource.addItem(website), false)
                        }
                        return true
                    }
                    var scanned = false
                    // Text starting with "http" or "www" opens as a website and counts as scanned
                    // whether or not a navigation command is present.
                    if (value.startsWith("http")
                        || value.startsWith("www")
                    ) {
                        val website = ContainerWebsite()
                        website.url = value
                        val navigateCommand = navigation.dispatchCommand
                        if (navigateCommand != null) {
                            navigateCommand.dispatch(dataSource.addItem(website), false)
                        }
                        scanned = true
                    }
                    if (!scanned) {
                        val language = model.language
                        if (language != null) {
                            // Otherwise every Container in the language's project data is searched
                            // for a nodeId equal to the text, and the first match whose navigation
                            // is accepted ends the search.
                            for (item in ProjectXmlHandler.collectAll<Container>(
                                language,
                                Container::class.java
                            )) {
                                if (item.nodeId == value) {
                                    val navigateCommand =
                                        navigation.dispatchCommand
                                    if (navigateCommand != null) {
                                        if (navigateCommand.dispatch(item, false)) {
                                            scanned = true
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Unmatched text returns false and raises no notification.
                    if (!scanned) {
                        return false
                    }
                    val message = NotificationHolder.Message()
                    message.count = 5
                    message.title = value
                    NotificationHolder.listener?.onMessage(message)
                }
            }
        }
        // Also returns true for commands that do not belong to a scanner, and in checkOnly mode once
        // the input has passed validation.
        return true
    }

    /**
     * Clears the header command created in initItem when the scanner is released.
     */
    override fun releaseItem(item: Container, silent: Boolean) {
        if (item is ContainerScanner) {
            val command = item.header
            if (command != null) {
                command.clear()
            }
        }
    }

    override fun dispatchCommand(item: Container, data: Any?, checkOnly: Boolean): Boolean {
        if (item is ContainerLink) {
            val link = item
            val type = link.linkType
            // link type 15 opens a scanner of type 2 (seller page), 14 one of type 1
            if ((type == 14) || (type == 15)) {
                if (!checkOnly) {
                    val queue = model.eventQueue
                    val scanner = ContainerScanner(
                        (if ((type == 15)) 2 else 1)
                    )
                    scanner.setTitle(link.title)
                    queue.push(dataSource.addItem(scanner))
                }
                // Returns true in checkOnly mode too, without creating a scanner.
                return true
            }
        }
        return false
    }

    /**
     * Each scanner gets a new header command bound to this handler and the scanner, which handle
     * matches by identity.
     */
    override fun initItem(item: Container, silent: Boolean) {
        if (item is ContainerScanner) {
            item.header = Command(this, item)
        }
    }
}
