/*
 * Keeps a local Likes table in step with the server by queuing RequestLikes requests and by
 * recording local toggles in a LikesSyncs table. Toggling a like through a message's body command
 * updates Likes at once, logs a sync row and calls onAuthenticated. That call queues one request
 * per sync row plus a plain refresh request, unless a likes request is already queued. When a
 * request arrives in pendingRequests, onItemAdded deletes its sync row on status 0 and, once no
 * syncs remain, rebuilds Likes from the server's global counts and the user's own likes.
 * enqueueItem then reads that table to fill likes lists and message items.
 */
package app.handlers

import android.content.Context
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.ContainerLikes
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestLikes
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import kotlin.math.max
import app.action.Command
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.inbox.text.UserFields
import app.ui.theme.IconFont.IconType
import app.model.Container
import app.model.ContainerCollection

class LikesSyncHandler(
    model: MainViewModel,
    database: DatabaseHelper,
    context: Context,
    dataSource: DataSource,
) : ContentController(model, database, context, dataSource) {

    /**
     * Because of the early return, a sync logged while any likes request is still queued is only
     * sent by a later call.
     */
    override fun onAuthenticated() {
        // Return if a likes request is already enqueued.
        val queuedRequest = model.requests.firstOrNull { it is RequestLikes }
        if (queuedRequest != null) return

        // Add all syncs as likes requests.
        val syncs = database.query("LikesSyncs", null)
        if (syncs.isNotEmpty()) {
            syncs.forEach {
                val like = RequestLikes.ResponseLike()
                // put takes the value first and the key second.
                like.put(it.getAsString("identifier"), "TargetIdentifier")
                like.put(it.getAsDouble("createdOn"), "CreatedOn")
                like.put(it.getAsBoolean("isLiked"), "IsLike")

                val request = RequestLikes()
                request.put(like, "Like")
                // The sync row's identifierSync travels with the request so that onItemAdded can
                // delete exactly that row.
                request.identifier = it.getAsString("identifierSync") // Used to delete the sync.

                model.requests.add(request)
            }
        }

        // Add a regular likes request.
        model.requests.add(RequestLikes())
    }

    override fun onItemAdded(
        collection: ContainerCollection<RequestBase>,
        item: RequestBase
    ) {
        // Only requests added to pendingRequests are processed; additions to other collections are
        // ignored.
        if (collection !== model.pendingRequests) return

        when (item) {
            is RequestLikes -> {
                // Capture the request.
                val request: RequestLikes = item
                collection.remove(request)

                // Check if the request is a sync.
                val sync = request.get("Like") as? RequestLikes.ResponseLike
                // Only sync requests carry a Like entry; the plain refresh request has none.
                if (sync != null) {
                    // Remove the sync.
                    if (request.response?.getStatus() == 0) {
                            // The row is deleted only on status 0; on any other status it stays in
                            // LikesSyncs and is sent again by the next onAuthenticated.
                            val where = DatabaseHelper.QueryBuilder()
                            where.addEquality(request.identifier, "identifierSync")
                            database.delete("LikesSyncs", where)
                    }
                }

                // Capture the response.
                val response: RequestLikes.ResponseLikes? = request.response as? RequestLikes.ResponseLikes
                // Sync requests also go on from here, so a successful sync response that is a
                // ResponseLikes rebuilds the table too, but only after every sync row has cleared.
                if (response == null) return
                if (response.getStatus() != 0) return

                // Check if there are unfinished syncs (to prevent sorting issues).
                if (database.count("LikesSyncs", null) > 0) return

                // Delete all likes (including global likes).
                database.delete("Likes", null)

                // Capture the new likes and update local counters.
                val globalCounts = LinkedHashMap<String, Int>()
                // Global counts arrive as Doubles and are truncated by toInt; for example, {"m1":
                // 3.0} gives m1 = 3.
                val globalLikeMap = response.get("LikesGlobal") as? Map<*, *>
                globalLikeMap?.forEach {
                    globalCounts[it.key as String] = (it.value as Double).toInt()
                }

                val userCreationTimes = LinkedHashMap<String, Double>()
                val likeList = response.get("Likes") as? List<*>
                likeList?.forEach {
                    val like = it as RequestLikes.ResponseLike
                    // The user's own likes are keyed by target identifier, and a repeated
                    // identifier keeps the last CreatedOn.
                    userCreationTimes[like.getString("TargetIdentifier")!!] = like.getDouble("CreatedOn")!!
                }

                userCreationTimes.forEach {
                    // Each own like adds one to its global count. For example, m1 with a global
                    // count of 3 and an own like stores 4, and an own like on m2, which is absent
                    // from LikesGlobal, stores 1.
                    globalCounts[it.key] = (globalCounts[it.key] ?: 0) + 1
                }

                // Insert the new likes.
                globalCounts.forEach {
                    val values = DatabaseHelper.QueryBuilder()
                    values.putValue(it.key, "identifier")
                    values.putValue(it.value, "count")
                    // createdOn stays null for identifiers that are only liked globally;
                    // enqueueItem treats such rows as not liked by the user.
                    values.putValue(userCreationTimes[it.key], "createdOn")
                    database.save("Likes", values)
                }
            }
        }
    }

    override fun enqueueItem(item: Container, reload: Boolean) {
        when(item){
            is ContainerLikes -> {
                // Fill the entries with the liked messages.
                val entries = ArrayList<ContainerMessage>()
                val query = DatabaseHelper.QueryBuilder()
                query.addCondition("createdOn IS NOT NULL") // Skip global likes, which have no creation time.
                query.addSorting("createdOn", false)
                query.addColumns("identifier")
                database.query("Likes", query).forEach {
                    val entry = ContainerMessage()
                    entries.add(entry)

                    entry.identifier = it.getAsString("identifier")
                    // Each entry carries only its identifier until bind fills it.
                    dataSource.bind(entry)
                }

                // Add the entries and reload.
                item.entries = entries
                item.fireChange(null, null, "containers")
            }
            is ContainerMessage -> {
                // These defaults remain when the message has no identifier or no Likes row.
                item.priority = 0
                item.read = false

                val targetIdentifier = item.identifier
                if (targetIdentifier != null) {
                    val where = DatabaseHelper.QueryBuilder()
                    where.addEquality(targetIdentifier, "identifier")
                    val values = database.queryOne("Likes", where)
                    if (values != null) {
                        // Expects every Likes row to have a non-null count.
                        item.priority = values.getAsInteger("count")!!
                        // read marks whether the user has liked the message, taken from the
                        // presence of a creation time.
                        item.read = values.get("createdOn") != null
                    }
                }
            }
        }
    }

    override fun handle(command: Command, reference: Any?, checkOnly: Boolean): Boolean {
        when (val context = command.context) {
            is ContainerMessage -> {
                val container = context
                when(command){
                    // This matches only the message's own body command, the one created in
                    // initItem.
                    container.body -> {
                        // Get the target identifier.
                        val targetIdentifier = container.identifier ?: return false

                        // Return false unless the receiver belongs to the feed section.
                        val user = container.receiver
                        if (user?.role != UserFields.Section.Feed) return false
                        // With checkOnly set, this only reports that the command applies and
                        // changes nothing.
                        if (checkOnly == true) return true

                        // Toggle the like count and insert or delete the like.
                        container.read = container.read == false

                        val likeQuery = DatabaseHelper.QueryBuilder()
                        likeQuery.addEquality(targetIdentifier, "identifier")
                        val storedLike = database.queryOne("Likes", likeQuery)
                        // The new count starts from the stored count, not from container.priority,
                        // and is clamped at 0. For example, a stored 4 becomes 3 when unliking,
                        // and unliking with no row gives max(0, -1) = 0.
                        container.priority = max(0, (storedLike?.getAsInteger("count") ?: 0) + (if (container.read) 1 else -1))
                        // Milliseconds are divided by 1000, so 1234567 ms gives 1234.567.
                        val creationTime = Date().time.toDouble() / 1000  // In seconds.

                        // Insert the new entry and count.
                        val values = DatabaseHelper.QueryBuilder()
                        values.putValue(container.identifier, "identifier")
                        values.putValue(container.priority, "count")
                        // An unlike stores a null createdOn, which turns the row into a
                        // global-only like that the likes-list query skips.
                        values.putValue(if (container.read) creationTime else null, "createdOn")
                        values.addEquality(container.identifier, "identifier")
                        database.save("Likes", values)

                        // Log the sync (to be processed on the next update).
                        val sync = DatabaseHelper.QueryBuilder()
                        // A fresh identifierSync ties this row to the request that onAuthenticated
                        // builds from it.
                        sync.putValue(newUuid(), "identifierSync")
                        sync.putValue(container.identifier, "identifier")
                        // Records the new liked state, not the direction of the toggle.
                        sync.putValue(container.read, "isLiked")
                        sync.putValue(creationTime, "createdOn")
                        sync.addEquality(container.identifier, "identifier")
                        database.save("LikesSyncs", sync)

                        // Try to process the sync immediately.
                        this.onAuthenticated()

                        // Update.
                        this.enqueueItem(container, model.eventQueue.peek() != container)
                        return true
                    }
                }
            }
        }
        // Commands in any other context, or unmatched commands on a message, also return true.
        return true
    }

    override fun releaseItem(item: Container, reload: Boolean) {
        if (item is ContainerMessage) {
            item.body?.clear()
        }
    }

    override fun dispatchCommand(command: Container, reference: Any?, checkOnly: Boolean): Boolean {
        when(command){
            is ContainerLink -> {
                // Only link type 7 opens the likes list; every other link falls through to return
                // false.
                if (command.linkType == 7) {
                    // With checkOnly set, the link is still claimed, but no likes container is
                    // pushed.
                    if (checkOnly == false) {
                        val container = ContainerLikes()
                        container.source = command.target
                        // The new likes container takes the link's target as its source and is
                        // bound before being pushed.
                        model.eventQueue.push(dataSource.bind(container))
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun initItem(item: Container, reload: Boolean) {
        if (item is ContainerLikes) {
            item.loadState = IconType.Heart
            // The heart icon and this text are what the likes list shows when it has no entries.
            item.emptyText = context.resources.getString(R.string.likes_empty)
        }
        else if (item is ContainerMessage) {
            // This Command is what handle() later compares against container.body to recognise a
            // like toggle.
            item.body = Command(this, item)
        }
    }
}
