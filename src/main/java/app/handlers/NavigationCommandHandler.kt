/*
 * Drives navigation for every container: it attaches Command objects to containers, answers them
 * in handle, and moves containers on and off model.eventQueue. Each command is asked first as a
 * dry run and then for real, and dataSource.dispatchCommand decides whether a target is handled or
 * must be pushed as is. commandCounts pairs show and release calls so a container is released only
 * after its last show. Stack pushes and pops, and changes to the tab list, recompute which
 * navigation tab is selected.
 */
package app.handlers

import android.content.Context
import android.net.Uri
import app.action.Command
import app.collections.StringUtils
import app.model.Container
import app.model.ContainerStack
import app.model.NavUtils
import app.core.DatabaseHelper
import app.core.MainViewModel
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerPhone
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.DialogBase
import com.alsator.template.valueObjects.Navigation
import java.beans.PropertyChangeEvent
import java.util.LinkedHashMap

class NavigationCommandHandler(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource) : ContentController(model, database, context, dataSource), ContainerStack.Listener<Container>
{
    /**
     * Undoes register in reverse order: it releases the navigation container, clears its commands,
     * then detaches both listeners.
     */
    override fun unregister()
    {
        model.navigation.releaseCommand?.dispatch(null, false)

        dataSource.navigate(model.navigation)
        val listeners = model.eventQueue.listeners
        if (listeners.contains(this))
            listeners.remove(this)
        model.navigation.removeChangeListener(this)
        super.unregister()
    }

    /**
     * The navigation container gets its commands before showCommand is dispatched, since dispatch
     * on a missing command does nothing.
     */
    override fun register()
    {
        super.register()
        dataSource.addItem(model.navigation)
        model.navigation.showCommand?.dispatch(null, false)
        val listeners = model.eventQueue.listeners
        if (listeners.contains(this) == false)
            listeners.add(this)
        model.navigation.addChangeListener(this)
        updateSelectedTab()
    }

    // Marks the first tab whose target is currently on top of the stack
    fun updateSelectedTab()
    {
        var selected: Container? = null
        for (c in model.navigation.tabs)
        {
            val t = c as? ContainerLink ?: continue
            // Tabs are matched on linkType minus one, so a tab with linkType 3 takes branch 2 and
            // is selected when a ContainerHome is on top. Branch 16 (linkType 17) needs the very
            // same target object on top.
            val targetMatches: Boolean = when (t.linkType - 1)
            {
                2 -> model.eventQueue.peek() is ContainerHome
                4 -> model.eventQueue.peek() is ContainerFeed
                5 -> model.eventQueue.peek() is ContainerInbox
                16 -> model.eventQueue.peek() === t.target
                else -> false
            }
            if (targetMatches)
                selected = c
            // Stops at the first match, so later tabs are not selected even when they also match.
            if (selected != null)
                break
        }
        // Set and announced on every call, including when no tab matches and the value is null.
        model.navigation.tabSelected = selected
        model.navigation.fireChange(
            null,
            null,
            "tabSelected"
        )
    }

    // How often each container has been shown and not yet released
    @JvmField
    val commandCounts = LinkedHashMap<Container, Int>()
    /**
     * Attaches seven commands, all handled by this class. closeCommand, backCommand and the dialog
     * header are only created later, in initItem.
     */
    override fun <T : Container> addItem(container: T): T
    {
        container.showCommand = Command(this, container)
        container.enqueueCommand = Command(this, container)
        container.attachCommand = Command(this, container)
        container.removeCommand = Command(this, container)
        container.cancelCommand = Command(this, container)
        container.releaseCommand = Command(this, container)
        container.dispatchCommand = Command(this, container)
        return container
    }

    /**
     * Every command is asked twice: with checkOnly true it only reports whether it could run, and with
     * checkOnly false it runs. Each branch checks its preconditions before the checkOnly test so both calls
     * agree.
     */
    override fun handle(
        command: Command,
        data: Any?,
        checkOnly: Boolean
    ): Boolean
    {
        val container = command.context
        if (container is Container)
        {
            if (command === container.showCommand)
            {
                if (checkOnly == false)
                {
                    val count = commandCounts[container]
                    commandCounts[container] = (count ?: 0) + 1
                    dataSource.initItem(container, data as? Boolean ?: false)
                }
            } else if (command === container.enqueueCommand)
            {
                if (checkOnly == false)
                    dataSource.enqueueItem(container, data as? Boolean ?: false)
            } else if (command === container.attachCommand)
            {
                if (checkOnly == false)
                    dataSource.attachItem(container, data as? Boolean ?: false)
            } else if (command === container.removeCommand)
            {
                if (checkOnly == false)
                    dataSource.removeItem(container)
            } else if (command === container.cancelCommand)
            {
                if (checkOnly == false)
                    dataSource.cancelItem(container, data as? Boolean ?: false)
            } else if (command === container.releaseCommand)
            {
                // A container that was never shown, or is already fully released, cannot be
                // released.
                if (commandCounts.containsKey(container) == false)
                    return false
                if (checkOnly)
                    return true
                val count = commandCounts[container]
                if (count!! > 0) commandCounts[container] = count - 1
                if (commandCounts[container] == 0)
                {
                    commandCounts.remove(container)
                    dataSource.releaseItem(container, data as? Boolean ?: false)
                }
            } else if (command === container.closeCommand)
            {
                // Closing means going back until going back is no longer possible
                if (container.backCommand?.dispatch(null, true) != true)
                    return false
                if (checkOnly)
                    return true

                while (container.backCommand?.dispatch(null, true) == true)
                    container.backCommand?.dispatch(null, false)
            } else if (command === container.backCommand)
            {
                // A non-null answer from confirmChange decides the command, in both the dry run
                // and the real run.
                dataSource.confirmChange(checkOnly)?.let { return it }

                // A container not on the stack counts as the top. An index below 1 means there is
                // nothing beneath it. Example: with three entries and the container absent, the
                // index becomes 2 and back is allowed.
                if (model.eventQueue.indexOf(container).let {
                        if (it == -1) model.eventQueue.size - 1 else it
                    } < 1)
                    return false
                if (checkOnly)
                    return true

                // Pops the top of the stack, whichever container that is.
                model.eventQueue.pop()
            } else if (command === container.dispatchCommand)
            {
                // A Container argument becomes the destination; any other argument keeps the
                // command's own container.
                val destination = data as? Container ?: container
                if (dataSource.dispatchCommand(destination, data, true) == false)
                    return false
                if (checkOnly)
                    return true
                // When no handler takes the real run, the destination itself is pushed. It gets
                // its commands first if it has none yet.
                if (dataSource.dispatchCommand(destination, data, false) == false)
                {
                    if (destination.showCommand == null)
                        dataSource.addItem(destination)
                    model.eventQueue.push(destination)
                }
            }
        }

        val dialog = command.context
        if (dialog is DialogBase)
        {
            if (command === (dialog.header))
            {
                // Only the dialog currently shown can be closed through its header.
                if (dialog !== model.dialog)
                    return false
                if (checkOnly)
                    return true
                model.dialog = null
                NavUtils.notifyChange(model, "dialog")
            }
        }

        return true
    }

    /**
     * Calls clear on the same seven commands that addItem creates.
     */
    override fun navigate(container: Navigation)
    {
        container.showCommand?.clear()
        container.enqueueCommand?.clear()
        container.attachCommand?.clear()
        container.removeCommand?.clear()
        container.cancelCommand?.clear()
        container.releaseCommand?.clear()
        container.dispatchCommand?.clear()
    }

    override fun onElementPopped(stack: ContainerStack<Container>, element: Container)
    {
        updateSelectedTab()
    }

    override fun releaseItem(container: Container, isCurrent: Boolean)
    {
        // Mirrors initItem: only a non-current container has close and back commands to clear.
        if (isCurrent == false)
        {
            container?.closeCommand?.clear()
            container?.backCommand?.clear()
        }

        if (container is DialogBase)
        {
            container.header?.clear()
        }
    }

    override fun dispatchCommand(destination: Container, argument: Any?, checkOnly: Boolean): Boolean
    {
        if (argument is Uri)
        {
            val scheme = argument.toString()
            if (scheme.startsWith("tel:"))
            {
                val data = ContainerPhone()
                data.setAttribute("PhoneNumber", scheme)
                // The real run always reports the link as handled, whatever the phone dispatch
                // returns.
                return dispatchCommand(data, null, checkOnly)
                        || checkOnly == false
            }
            if (scheme.startsWith("mailto:"))
                return openLink(scheme, checkOnly) || checkOnly == false
            val url = if (scheme.startsWith("http")) scheme else "http://$scheme"
            if (checkOnly == false)
            {
                val data = ContainerWebsite()
                data.url = url
                model.eventQueue.push(dataSource.addItem(data))
            }
            return true
        }

        if (destination is ContainerFolder)
        {
            if (destination is ContainerSlider)
                return false

            // Slider folders are refused outright. Other folders pass the dry run only if they
            // have entries. In the real run they fall through to the checks below.
            if (checkOnly)
                return destination.entries.isEmpty() == false
        }

        if (destination is ContainerLink)
        {
            val data = destination as ContainerLink
            return when (data.linkType - 1)
            {
                2 ->
                    model.navigation.closeCommand?.dispatch(null, checkOnly)
                        ?: false
                16 ->
                {
                    // Go back to the submenu if it is already on the stack, else open it
                    if (model.eventQueue.contains(data.target!!))
                    {
                        if (checkOnly) return true
                        // Pops until the existing target is on top, returning to it rather than
                        // pushing a second copy.
                        while (model.eventQueue.peek() !== data.target)
                            model.eventQueue.pop()
                        true
                    } else
                        model.navigation.dispatchCommand?.dispatch(data.target, checkOnly)
                            ?: false
                }
                else -> false
            }
        }

        if (destination is ContainerPhone)
        {
            val data = destination as ContainerPhone
            val number = data.getAttribute("PhoneNumber")
            // A number that normalizes to empty, or is null, is refused.
            if (StringUtils.normalize(number)?.isEmpty() ?: true)
                return false
            val link = data.getAttribute("PhoneNumber").let {
                it!!.replace(" ", "")
            }.let {
                if (it.startsWith("tel:")) it else "tel://$it"
            }
            return openLink(link, checkOnly)
        }

        if (destination is ContainerWebsite)
        {
            // Returning checkOnly means allowed in the dry run but unhandled in the real run. The caller
            // then pushes the website itself. Dashboards are handled the same way.
            if ((destination as ContainerWebsite).content != null)
                return checkOnly
            return if ((destination as ContainerWebsite).url != null) checkOnly else false
        }

        if (destination is ContainerDashboard)
            return checkOnly
        return false
    }

    override fun propertyChange(event: PropertyChangeEvent?)
    {
        super.propertyChange(event)
        // Only a change to the tab list needs a new selection. Other navigation property changes
        // are passed on unchanged to super.
        if (event?.source === model.navigation)
        {
            if (event?.propertyName == "tabs")
                updateSelectedTab()
        }
    }

    override fun onElementPushed(stack: ContainerStack<Container>, element: Container)
    {
        updateSelectedTab()
    }

    /**
     * Close and back commands are only created when isCurrent is false. releaseItem clears them
     * under the same condition.
     */
    override fun initItem(container: Container, isCurrent: Boolean)
    {
        if (isCurrent == false)
        {
            container?.closeCommand = Command(this, container)
            container?.backCommand = Command(this, container)
        }

        if (container is DialogBase)
        {
            container.header = Command(this, container)
        }
    }
}
