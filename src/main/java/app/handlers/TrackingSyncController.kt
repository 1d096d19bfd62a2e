/*
 * Records usage events as rows in a Trackings table and uploads them as RequestTracking requests.
 * The controller registers itself as the NotificationHolder listener, attachItem and refresh emit
 * messages through that listener, and onMessage stores each message and calls uploadTrackings. A
 * row is deleted only when its request returns status 0, and uploading then continues. Action 3
 * rows wait for a batch of five, while other actions and onAuthenticated upload at once.
 */
package app.handlers

import android.content.ContentValues
import android.content.Context
import app.collections.StringUtils
import app.core.DatabaseHelper
import app.core.DatabaseHelper.QueryBuilder
import app.core.MainViewModel
import app.inbox.text.NotificationHolder
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestTracking
import app.model.Container
import app.model.ContainerCollection

class TrackingSyncController(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource): ContentController(model, database, context, dataSource), NotificationHolder.MessageListener {

    init {
        // Assigning replaces any listener set earlier, so the most recently created instance
        // receives the messages.
        NotificationHolder.listener = this
    }

    public override fun onAuthenticated() {
        uploadTrackings(true)
    }

    public override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
        if (collection !== model.pendingRequests) return
        when (element) {
            is RequestTracking -> {
                collection.remove(element)
                if (element.response?.getStatus() == 0) {
                    val query = QueryBuilder()
                    query.addEquality(element.identifier, "identifier")
                    database.delete("Trackings", query)
                    // Continues with the remaining rows without forcing, so fewer than five left
                    // must wait for a later message or login.
                    uploadTrackings(false)
                }
            }
        }
    }

    fun uploadTrackings(forceUpload: Boolean) {

        // One batch at a time: while any tracking request is queued, new rows stay in the table.
        if (model.requests.any { it is RequestTracking }) return

        val count = database.count("Trackings", null)
        if (count == 0) return
        // Example: with 3 rows and forceUpload false nothing is sent. At 5 rows all five are
        // queued, one request per row.
        if (!forceUpload && count < 5) return

        for (entry in database.query("Trackings", null) as ArrayList<ContentValues>) {
            val request = RequestTracking()
            // The row identifier doubles as the request identifier, which onItemAdded uses to
            // delete the row.
            request.identifier = entry.getAsString("identifier")
            request.withParameter(entry.getAsDouble("createdOn"), "CreatedOn")
            request.withParameter(entry.getAsInteger("action"), "Action")
            request.withParameter(entry.getAsString("target"), "TargetIdentifier")
            request.withParameter(entry.getAsString("data"), "Data")
            model.requests.add(request)
        }
    }

    override fun attachItem(container: Container, silent: Boolean) {
        if (silent) return
        val message = NotificationHolder.Message()
        message.count = 3
        // The title is the first non-blank value among the container's nodeId, the user nodeId of
        // a ContainerMessages and "???", passed through StringUtils.normalize.
        message.title = listOf(container.nodeId, (container as? ContainerMessages)?.user?.nodeId, "???").firstOrNull {!StringUtils.isBlank(it)}?.let { StringUtils.normalize(it) }
        message.text = container.javaClass.simpleName
        NotificationHolder.listener?.onMessage(message)
        when (container) {
            is ContainerPdf -> {
                val pdfMessage = NotificationHolder.Message()
                // A PDF logs a second event with action 6 in addition to the generic action 3.
                pdfMessage.count = 6
                pdfMessage.title = listOf(container.nodeId, "???").firstOrNull {!StringUtils.isBlank(it)}?.let { StringUtils.normalize(it) }
                NotificationHolder.listener?.onMessage(pdfMessage)
            }
        }
    }

    override fun onMessage(message: NotificationHolder.Message) {
        val query = QueryBuilder()
        query.putValue(newUuid(), "identifier")
        query.putValue(message.timestamp.time / 1000.0, "createdOn")
        query.putValue(message.count, "action")
        query.putValue(message.title, "target")
        query.putValue(message.text, "data")
        database.save("Trackings", query)
        // Action 3 is the only action that waits for a batch; any other count forces an upload.
        uploadTrackings(message.count != 3)
    }

    override fun refresh() {
        refreshIfAuthenticated()
        val message = NotificationHolder.Message()
        message.count = 4
        // No title is set, so this event carries only its action and text.
        message.text = "applicationDidBecomeActive"
        NotificationHolder.listener?.onMessage(message)
    }
}
