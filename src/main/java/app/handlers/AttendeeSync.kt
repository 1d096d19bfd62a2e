/*
 * Keeps the local Users table in step with the server and builds attendee, chat and speaker
 * containers from it. onAuthenticated queues at most one RequestAttendees, carrying the timestamp
 * saved by the last sync. When that request appears in model.pendingRequests, onItemAdded saves
 * the new timestamp, deletes or saves each returned user, reloads an attendee list shown on top of
 * model.eventQueue and schedules the next check five minutes later. enqueueItem fills an attendee
 * or chat list from the database, with an optional name filter. initItem gives each message an
 * avatar Command, which handle turns into a user load pushed onto the event queue, and which
 * releaseItem clears.
 */
package app.handlers

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.action.Command
import app.collections.StringUtils
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.inbox.text.UserFields
import app.inbox.text.UserPreference
import com.alsator.template.valueObjects.ContainerAttendee
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerChatUser
import com.alsator.template.valueObjects.ContainerChats
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestAttendees
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestUser
import app.model.Container
import app.model.ContainerCollection
import java.util.LinkedHashSet
import java.util.Locale

class AttendeeSync(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource): ContentController(model, database, context, dataSource) {
    //region Properties
    var handler: Handler? = null
    //endregion

    //region Lifecycle
    override fun onAuthenticated() {
        // Drops any refresh still posted to the last handler, so a call from login and a call from
        // the timer never leave two cycles running.
        handler?.removeCallbacksAndMessages(null)
        // Nothing is requested unless model.user.isAuthenticated is true, and the refresh cycle stops there
        // too.
        if(!model.user.isAuthenticated) {
            return
        }

        // Looks for a RequestAttendees already in model.requests; only the first match matters.
        var request: RequestAttendees? = null
        for(entry in model.requests) {
            if(entry is RequestAttendees) {
                request = entry
                break
            }
        }
        if(request != null) return // A request is already pending.

        request = RequestAttendees()
        val timestamp = readSetting(UserPreference.AttendeesTimestamp)
        if(timestamp != null) {
            request.putDouble(timestamp.toDouble(), "Timestamp")
        }
        model.requests.add(request)
    }
    //endregion

    //region Methods (Item)
    override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
        // Only this collection is watched. The request is taken out of it before its response is
        // read.
        listItemAdded@ if(collection === model.pendingRequests) {
            when(element) {
                is RequestAttendees -> {
                    collection.remove(element)
                    val response = element.response as? RequestAttendees.ResponseAttendees
                    if(response != null) {
                        // Update local timestamp on successful sync.
                        val responseTimestamp = response.getDouble("Timestamp")
                        if(responseTimestamp != null) {
                            writeSetting(UserPreference.AttendeesTimestamp, responseTimestamp.toString())
                        }

                        // Store users.
                        val responseUsers = response.getValue("Users") as? List<*>
                        // A missing or empty Users list skips both storing and the list reload
                        // below.
                        if(responseUsers != null && !responseUsers.isNullOrEmpty()) {
                            for(item in responseUsers) {
                                item as RequestUser.ResponseUser

                                if(item.getInteger("Id") == model.user.id) {
                                    // Ignore logged in user.
                                    continue
                                }

                                // For a deleted user, rows in both relation tables keyed by userId
                                // go first, then the Users row keyed by id.
                                if(item.getBoolean("IsDeleted")) {
                                    // Delete existing references of deleted user items.
                                    val metadataParams = DatabaseHelper.QueryBuilder()
                                    metadataParams.addEquality(item.getInteger("Id"), "userId")
                                    database.delete("UsersMetadatasRelations", metadataParams)

                                    val questionParams = DatabaseHelper.QueryBuilder()
                                    questionParams.addEquality(item.getInteger("Id"), "userId")
                                    database.delete("UsersQuestionsRelations", questionParams)

                                    val userParams = DatabaseHelper.QueryBuilder()
                                    userParams.addEquality(item.getInteger("Id"), "id")
                                    database.delete("Users", userParams)
                                }
                                else {
                                    // Every user that is not deleted is copied into a fresh
                                    // ContainerUser and handed to saveUser.
                                    val updatedUser = ContainerUser()
                                    updatedUser.update(item)
                                    saveUser(updatedUser)
                                }
                            }

                            // Reload a shown attendee list.
                            var receiver: ContainerAttendees? = null
                            // Only the top of the event queue is checked, so a ContainerAttendees
                            // lower in the queue is not refreshed. force is false because a forced
                            // call returns at once in enqueueItem.
                            val current = model.eventQueue.peek()
                            if(current is ContainerAttendees) receiver = current
                            if(receiver != null) {
                                enqueueItem(receiver, false)
                            }
                        }
                    }

                    // Next refresh check.
                    val refreshHandler = Handler(Looper.getMainLooper())
                    handler = refreshHandler
                    refreshHandler.postDelayed({ onAuthenticated() }, 300000L)
                }
            }
        }
    }

    override fun enqueueItem(item: Container, force: Boolean) {
        when(item) {
            is ContainerAttendees -> {
                // A forced call leaves the list's entries as they are.
                if(force) return
                val userIds = LinkedHashSet<Int>() // Excluded user ids.
                var allowIds: MutableSet<Int>? = null // Only allow chat users.

                if(item is ContainerChats) {
                    // Chat lists leave out the signed-in user and keep only users whose
                    // IsMessagesEnabled metadata (metadataId 13) has the value "1".
                    userIds.add(model.user.id!!)
                    // Only users with enabled messages.
                    allowIds = LinkedHashSet<Int>()
                    val metadataParams = DatabaseHelper.QueryBuilder()
                    metadataParams.addEquality(UserFields.UserField.IsMessagesEnabled.code, "metadataId")
                    metadataParams.addEquality("1", "value")
                    metadataParams.addColumns("userId")
                    for(relation: ContentValues in database.query("UsersMetadatasRelations", metadataParams)) {
                        val userId: Int = relation.getAsInteger("userId")
                        allowIds.add(userId)
                    }
                }

                // Query available users.
                val params = DatabaseHelper.QueryBuilder()
                // Only confirmed users whose roleId equals Section.User's code, 0, are read.
                params.addEquality(true, "isConfirmed")
                params.addEquality(UserFields.Section.User.code, "roleId")
                params.addColumns("id", "nameFirst", "nameLast")
                // A count of 1 sorts by first name. Any other count, including the 2 set in
                // initItem, sorts by last name. NOCASE makes the order ignore ASCII case.
                val sortColumn = if(item.count == 1) "nameFirst" else "nameLast"
                params.addSorting(sortColumn + " COLLATE NOCASE", true)

                val term = item.filter
                // An empty term means no filter.
                val filter = if(StringUtils.isEmpty(term)) null else StringUtils.normalize(term)
                if(filter != null) {
                    // Quotes are doubled so the term stays a single SQL literal.
                    val filterLower = filter.lowercase(Locale.ROOT).replace("'", "''")
                    // Matches a substring of either name, within the conditions above. SQLite's
                    // lower() folds only ASCII letters.
                    params.addCondition(String.format(
                        "(instr(lower(nameLast), '%s') > 0" + " OR " + "instr(lower(nameFirst), '%s') > 0)",
                        filterLower, filterLower))
                }

                // Exclusion and the allow set are applied in memory, after the SQL query has run.
                var containers: ArrayList<Container> = ArrayList<Container>()
                for(entry: ContentValues in database.query("Users", params)) {
                    val userId = entry.getAsInteger("id")
                    if(userIds.contains(userId))continue
                    if(allowIds != null && !allowIds.contains(userId))continue
                    var userImpl: ContainerAttendee
                    // Chat lists get ContainerChatUser entries. Plain attendee lists get
                    // ContainerAttendee entries.
                    if(item is ContainerChats) {
                        userImpl = ContainerChatUser()
                    } else {
                        userImpl = ContainerAttendee()
                    }
                    userImpl.id = userId
                    userImpl.setMetadataValue(UserFields.UserField.FirstName.code, entry.get("nameFirst") as? String)
                    userImpl.setMetadataValue(UserFields.UserField.LastName.code, entry.get("nameLast") as? String)
                    containers.add(dataSource.bind(userImpl))
                }

                // The whole entry list is replaced, then listeners are told through a change named
                // "containers".
                item.entries = containers
                item.fireChange(null, null, "containers")
            }
            is ContainerSpeaker -> loadUser(item)
            is ContainerAttendee -> loadUser(item)
        }
    }

    /**
     * Only a message's own avatar command triggers work, matched by identity. False is returned
     * only when the sender or its nodeId is missing; every other command gets true.
     */
    override fun handle(command: Command, data: Any?, checkOnly: Boolean): Boolean {
        if(command.context is ContainerMessage) {
            val message = command.context as ContainerMessage
            if(command === message.avatar) {
                val sender = message.sender
                if(sender?.nodeId == null) return false

                // With checkOnly set nothing is loaded, and the call still returns true.
                if(!checkOnly) {
                    val user = ContainerAttendee()
                    user.nodeId = sender?.nodeId
                    // The bound user is pushed onto the event queue only when loadUser reports
                    // true.
                    var enqueued = loadUser(user)
                    if(enqueued) {
                        model.eventQueue.push(dataSource.bind(user))
                    }
                }
            }
        }
        return true
    }

    override fun releaseItem(item: Container, force: Boolean) {
        when(item) {
            is ContainerMessage -> {
                // Clearing drops the command's handler and message references, so later dispatches
                // on it return false.
                item.avatar?.clear()
            }
        }
    }

    override fun dispatchCommand(item: Container, data: Any?, checkOnly: Boolean): Boolean {
        when(item) {
            is ContainerAttendees -> return checkOnly
            else -> {
                if(item::class == ContainerAttendee::class) return checkOnly
                if(item is ContainerSpeaker) return checkOnly
            }
        }
        return false
    }

    override fun initItem(item: Container, force: Boolean) {
        if(item is ContainerAttendees) {
            // A count of 2 makes enqueueItem sort the list by last name.
            item.count = 2
        }
        else if(item is ContainerMessage) {
            // Each message gets its own command, with this controller as handler and the message
            // as context. This is what handle relies on when it compares against message.avatar.
            item.avatar = Command(this, item)
        }
    }
    //endregion
}
