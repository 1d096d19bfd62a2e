/*
 * Keeps a local agenda of sessions in a Sessions table and mirrors it to the server through
 * RequestSessions. Toggling a session with its header or footer command changes the Sessions table
 * at once and records the change as a SessionsSyncs row. onAuthenticated turns those rows into
 * requests, and onItemAdded deletes each row once its request succeeds. A full server list
 * replaces the Sessions table only when no SessionsSyncs rows remain, so unsent local changes are
 * not overwritten. The agenda list (view mode 2) is filled by matching Sessions rows against the
 * project's XML sessions.
 */
package app.handlers

import android.content.Context
import app.action.Command
import app.core.DatabaseHelper
import app.core.DatabaseHelper.QueryBuilder
import app.core.MainViewModel
import app.data.ProjectXmlHandler
import app.ui.theme.IconFont
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.DialogAgenda
import com.alsator.template.valueObjects.Navigation
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestSessions
import java.util.Date
import app.model.Container
import app.model.ContainerCollection
import app.model.NavUtils

class SessionSyncController(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource): ContentController(model, database, context, dataSource) {

    public override fun onAuthenticated() {

        // Only one batch of session requests is queued at a time. A call made while one is
        // outstanding, for instance from handle, does nothing, and the unsent rows are left for a
        // later call.
        if (model.requests.any {it is RequestSessions}) return

        val entries = database.query("SessionsSyncs", null)

        // With nothing pending, a bare RequestSessions asks for the server's list. Otherwise each
        // pending row becomes its own request, and no bare list request is queued in this pass.
        if (entries.isEmpty()) {
            model.requests.add(RequestSessions())
        }
        else {
            for (entry in entries) {
                val request = RequestSessions.ResponseSession()
                request.withParameter(entry.getAsString("identifier"), "Identifier")
                request.withParameter(entry.getAsDouble("createdOn"), "Timestamp")
                request.withParameter(entry.getAsBoolean("isAgenda"), "IsInAgenda")
                val entryRequest = RequestSessions()
                entryRequest.withParameter(request, "Event")
                // The request carries the row's identifierSync so onItemAdded can delete exactly
                // that row when the server confirms it.
                entryRequest.identifier = entry.getAsString("identifierSync")
                model.requests.add(entryRequest)
            }
        }
    }

    public override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
        // Only additions to pendingRequests are handled, and removing the element there means each
        // one is processed once.
        if (collection !== model.pendingRequests) return
        when (element) {
            is RequestSessions -> {
                collection.remove(element)
                val eventResponse = element.getParameter("Event") as? RequestSessions.ResponseSession
                // Status 0 counts as success. On any other status the SessionsSyncs row stays and
                // is sent again by the next onAuthenticated.
                if (eventResponse != null && element.response?.getStatus() == 0) {
                    val query = QueryBuilder()
                    query.addEquality(element.identifier, "identifierSync")
                    database.delete("SessionsSyncs", query)
                }
                val sessionsResponse = element.response as? RequestSessions.ResponseSessions
                if (sessionsResponse?.getStatus() == 0) {
                    if (database.count("SessionsSyncs", null) > 0) return // local changes are still waiting to be synced
                    // The Sessions table is cleared and rebuilt from the Events list, keeping only
                    // each session's Identifier.
                    database.delete("Sessions", null)
                    for (eventItem in sessionsResponse.getParameter("Events") as? List<*> ?: return) {
                        val item = eventItem as RequestSessions.ResponseSession
                        val query = QueryBuilder()
                        query.putValue(item.getValue("Identifier"), "identifier")
                        database.save("Sessions", query)
                    }
                }
            }
        }
    }

    /**
     * Every ContainerSession gets two commands bound to this controller. handle treats the header
     * as "add to agenda" and the footer as "remove from agenda".
     */
    override fun <T: Container> addItem(container: T): T {
        when (container) {
            is ContainerSession -> {
                container.header = Command(this, container)
                container.footer = Command(this, container)
            }
        }
        return container
    }

    override fun enqueueItem(container: Container, silent: Boolean) {
        when (container) {
            is ContainerSessions -> {
                // Only the agenda list is filled here. Entries keep the order of the Sessions
                // rows, and a row with no XML session of the same nodeId is dropped. With no rows
                // or no model.language the entries become an empty list.
                if (container.viewMode != 2) return
                val items = ArrayList<ContainerSession>()
                val databaseItems = database.query("Sessions", null)
                if (!databaseItems.isEmpty()) {
                    model.language?.let { language ->
                        val xmlItems = ProjectXmlHandler.collectAll(language, ContainerSession::class.java).associateBy { it.nodeId }
                        for (item in databaseItems) {
                            xmlItems[item.getAsString("identifier")]?.let { items.add(it) }
                        }
                    }
                }
                container.entries = items
                // Fired on every pass, including an empty result, so an emptied agenda is reported
                // too.
                container.fireChange(null, null, "containers")
            }
        }
    }

    override fun navigate(container: Navigation) {
        when (container) {
            is ContainerSession -> {
                // Counterpart of addItem, which assigned these two commands.
                container.header?.clear()
                container.footer?.clear()
            }
        }
    }

    override fun releaseItem(container: Container, silent: Boolean) {
        when (container) {
            is DialogAgenda -> {
                container.header2?.clear()
            }
        }
    }

    override fun dispatchCommand(container: Container, data: Any?, checkOnly: Boolean): Boolean {
        when (container) {
            is ContainerSessions -> {
                // Reports false only for view mode 1 with no entries; otherwise the result follows
                // checkOnly.
                if (container.viewMode == 1 && container.entries.isEmpty()) return false
                return checkOnly
            }
            // A session opens as its own page, even without child entries: allowed in the dry
            // run, unhandled in the real run, so the navigation pushes it.
            is ContainerSession -> return checkOnly
            is ContainerLink -> {
                when (container.linkType) {
                    // Link type 4 opens the agenda list; a checkOnly call only reports that the link
                    // is available.
                    4 -> {
                        if (!checkOnly) {
                            val sessions = ContainerSessions()
                            sessions.viewMode = 2
                            sessions.setTitle(container.title)
                            model.eventQueue.push(dataSource.addItem(sessions))
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun handle(command: Command, data: Any?, checkOnly: Boolean): Boolean {
        when (val target = command.context) {
            is ContainerSession -> {
                // A checkOnly call only answers whether the command is enabled and changes nothing.
                if (command === target.header || command === target.footer) {
                    // A session without a nodeId, or one that is not live, has both commands
                    // disabled.
                    val entryId = target.nodeId ?: return false
                    if (!target.isLive) return false
                    // The command is enabled only when it would change something: the header when
                    // the session is not saved yet, the footer when it is. For example, with a
                    // saved session (count 1) the header gives isAgenda true == isSaved true, so
                    // it returns false, while the footer gives false != true and goes ahead.
                    val isAgenda = command === target.header
                    val isSavedQuery = QueryBuilder()
                    isSavedQuery.addEquality(entryId, "identifier")
                    val isSaved = database.count("Sessions", isSavedQuery) > 0

                    if (isAgenda == isSaved) return false

                    if (!checkOnly) {
                        if (isAgenda) {
                            val insertQuery = QueryBuilder()
                            insertQuery.putValue(target.nodeId, "identifier")
                            database.save("Sessions", insertQuery)
                        }
                        else {
                            val deleteQuery = QueryBuilder()
                            deleteQuery.addEquality(target.nodeId, "identifier")
                            database.delete("Sessions", deleteQuery)
                        }

                        // Each toggle is logged with a fresh identifierSync, the time in seconds
                        // (1500 ms gives 1.5) and its direction. onAuthenticated sends these as
                        // Timestamp and IsInAgenda.
                        val syncQuery = QueryBuilder()
                        syncQuery.putValue(newUuid(), "identifierSync")
                        syncQuery.putValue(target.nodeId, "identifier")
                        syncQuery.putValue(Date().time / 1000.0, "createdOn")
                        syncQuery.putValue(isAgenda, "isAgenda")
                        syncQuery.addEquality(target.nodeId, "identifier")
                        database.save("SessionsSyncs", syncQuery)

                        // Queues the change for upload at once, unless a session request is
                        // already queued.
                        onAuthenticated()

                        // The agenda dialog opens expanded after an add and collapsed after a
                        // remove.
                        val agenda = DialogAgenda()
                        agenda.expanded = isAgenda
                        model.dialog = dataSource.addItem(agenda)
                        NavUtils.notifyChange(model, "dialog")
                    }
                }
            }
            is DialogAgenda -> {
                if (command === target.header2) {
                    val currentEvent = model.eventQueue.peek() as? ContainerSessions
                    // The button is disabled while the agenda list is already the top page, so
                    // that list is not pushed twice.
                    if ((currentEvent?.viewMode ?: 0) == 2) return false
                    if (!checkOnly) {
                        // The dialog is closed only if it is still the one on display.
                        if (target === model.dialog) {
                            model.dialog = null
                            NavUtils.notifyChange(model, "dialog")
                        }
                        val sessions = ContainerSessions()
                        sessions.viewMode = 2
                        val agendaList = dataSource.addItem(sessions)
                        model.eventQueue.push(agendaList)
                    }
                }
            }
        }
        // Any other target or command also reports true.
        return true
    }

    override fun initItem(container: Container, silent: Boolean) {
        when (container) {
            is ContainerSessions -> {
                // Applies to every ContainerSessions, whatever its view mode.
                container.loadState = IconFont.IconType.CalendarPlus
                container.emptyText = context.resources.getString(R.string.sessions_empty)
            }
            is DialogAgenda -> {
                // releaseItem clears this command again.
                container.header2 = Command(this, container)
            }
        }
    }
}
