/*
 * Keeps a local message store in step with the server and builds the feed, inbox, notification and
 * chat screens from it. A sync is a RequestMessages without a Message, queued from onAuthenticated
 * with the last saved timestamp; its answer comes back through onItemAdded, where rows are written
 * to Messages and MessagesUnreads before badges and open lists refresh. initItem and releaseItem
 * attach and clear Commands, and handle and dispatchCommand turn them into pushed screens or calls
 * to send. send queues the request and writes the local row at once; a message with a fresh image
 * waits in uploads until its file reports completion.
 */
package app.handlers

import android.content.ContentValues
import android.content.Context
import app.action.Command
import app.collections.AppUtils
import app.collections.StringUtils
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.data.ProjectXmlHandler
import app.inbox.text.UserFields
import app.inbox.text.UserPreference
import app.model.Container
import app.model.ContainerCollection
import com.alsator.template.valueObjects.ContainerChat
import com.alsator.template.valueObjects.ContainerChatMessage
import com.alsator.template.valueObjects.ContainerChatUser
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChats
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerMessageEdit
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerNotifications
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestMessages
import ftcore.FTMessage
import ftcore.valueObjects.FTResponseResource
import org.json.JSONObject
import java.beans.PropertyChangeEvent
import java.io.File
import java.util.Date

/**
 * Feed, inbox, chats and notifications.
 *
 * The server sends the messages changed since "MessagesTimestamp" (RequestMessages); they are kept
 * in "Messages". A feed post has no receiver and the receiver role Feed, a comment has the post's
 * identifier as receiver and the receiver role Feed, a direct message has the receiving user's id
 * as receiver; notifications are sent by users of the role Notifications. Messages of others
 * outside the feed stay in "MessagesUnreads" until their chat or list is shown, and
 * "MessagesInbox" keeps the chats opened before any message was exchanged. A message is sent,
 * edited or deleted with one RequestMessage; a picked image is uploaded first.
 */
class MessageListController(
    model: MainViewModel,
    database: DatabaseHelper,
    context: Context,
    dataSource: DataSource,
) : ContentController(model, database, context, dataSource) {

    // Messages waiting for their image upload, keyed by the uploading file.
    private val uploads = LinkedHashMap<ContainerFile, () -> Unit>()

    override fun register() {
        super.register()
        // Listening to navigation lets propertyChange recount badges when the tab list changes;
        // unregister removes the listener before the base class, the reverse order of register.
        model.navigation.addChangeListener(this)
    }

    override fun unregister() {
        model.navigation.removeChangeListener(this)
        super.unregister()
    }

    override fun onAuthenticated() {
        // One sync at a time.
        if (model.requests.any { it is RequestMessages && it.message == null }) return

        // A request with no Message is a sync. When no timestamp is stored, or it doesn't parse as
        // a number, the request goes out without Timestamp.
        val request = RequestMessages()
        readSetting(UserPreference.MessagesTimestamp)?.toDoubleOrNull()?.let { request.put(it, "Timestamp") }
        model.requests.add(request)
    }

    override fun onTimerTick() {
        refreshIfAuthenticated()
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {
        super.propertyChange(evt)
        if (evt?.source === model.navigation && evt.propertyName == "tabs") updateBadges()
    }

    override fun onItemAdded(collection: ContainerCollection<RequestBase>, item: RequestBase) {
        // Only requests added to pendingRequests are handled, and each is removed right away so
        // one answer is processed once.
        if (collection !== model.pendingRequests) return
        val request = item as? RequestMessages ?: return
        collection.remove(request)

        // A sent message: fetch what the server holds now.
        if (request.message != null) {
            // Status 0 is success. A successful send is followed by a sync, so the lists also pick
            // up what others wrote; any other status ends here.
            if (request.response.getStatus() == 0) onAuthenticated()
            return
        }

        val response = request.response as? RequestMessages.ResponseMessages ?: return
        // A failed sync stores nothing and keeps the old timestamp, so the next sync asks for the
        // same changes again.
        if (response.getStatus() != 0) return

        val userId = model.user.id
        (response.get("Messages") as? List<*>)?.forEach {
            val message = it as? RequestMessages.ResponseMessage ?: return@forEach
            val identifier = message.identifier ?: return@forEach

            val where = DatabaseHelper.QueryBuilder()
            where.addEquality(identifier, "identifier")
            // A deleted message loses both its row and its unread marker, so the badges drop with
            // it.
            if (message.getBoolean("IsDeleted")) {
                database.delete("Messages", where)
                val unread = DatabaseHelper.QueryBuilder()
                unread.addEquality(identifier, "messageIdentifier")
                database.delete("MessagesUnreads", unread)
                return@forEach
            }
            // Counted before the save below, which matches rows by identifier: afterwards the row
            // exists either way, and only a message first seen now may become unread.
            val isNew = database.count("Messages", where) == 0

            val resource = message.resource
            val data = message.get("Data")
            val values = DatabaseHelper.QueryBuilder()
            values.putValue(identifier, "identifier")
            values.putValue(message.sender, "sender")
            values.putValue(message.getInteger("SenderRoleId"), "senderRoleId")
            values.putValue(message.receiver, "receiver")
            values.putValue(message.getInteger("ReceiverRoleId"), "receiverRoleId")
            values.putValue(message.getDouble("VisibleFrom"), "visibleFrom")
            values.putValue(message.getString("Text"), "text")
            // A map is stored as JSON text and anything else by toString; fill parses this column
            // back into extras and ignores text that isn't a JSON object.
            values.putValue(if (data is Map<*, *>) JSONObject(data).toString() else data?.toString(), "data")
            // Stored as "hash.extension" through fileName, so Hash "ab12" and Extension "jpg" give
            // "ab12.jpg"; fill and send read and write the same column.
            values.putValue(resource?.let { fileName(it) }, "fileHash")
            values.putValue(resource?.getInteger("PixelWidth"), "fileWidth")
            values.putValue(resource?.getInteger("PixelHeight"), "fileHeight")
            values.addEquality(identifier, "identifier")
            database.save("Messages", values)

            // Only new messages from someone else outside the feed count as unread, so posts,
            // comments, one's own messages and edits of known messages never raise a badge.
            if (isNew && message.sender != userId && message.getInteger("ReceiverRoleId") != UserFields.Section.Feed.code) {
                val unread = DatabaseHelper.QueryBuilder()
                unread.putValue(identifier, "messageIdentifier")
                unread.putValue(message.sender, "senderId")
                unread.putValue(message.getInteger("SenderRoleId"), "senderRoleId")
                unread.putValue(message.getDouble("VisibleFrom"), "visibleFrom")
                database.save("MessagesUnreads", unread)
            }
        }

        // Saved only after every row is stored, as text that onAuthenticated turns back into a
        // Double for the next sync.
        response.getDouble("Timestamp")?.let { writeSetting(UserPreference.MessagesTimestamp, it.toString()) }

        updateBadges()
        reload()
    }

    override fun initItem(item: Container, isCurrent: Boolean) {
        // when takes the first branch that matches, so the empty chatbot and profile cases keep
        // those containers out of later branches; handle tells the commands apart by identity
        // against these fields.
        when (item) {
            is ContainerFeed -> item.createPost = Command(this, item)
            is ContainerInbox -> item.header = Command(this, item)
            is ContainerChatbotChat -> { }
            is ContainerMessages -> {
                item.header = Command(this, item)
                item.unread = true
            }
            is ContainerHome -> {
                item.header = Command(this, item)
                // selectedTab holds the number of unread notifications: three unread notification
                // rows give 3. updateBadges keeps it current afterwards.
                item.selectedTab = countUnreads().first
            }
            is ContainerMessageEdit -> {
                item.subject = Command(this, item)
                item.body = Command(this, item)
            }
            is ContainerPhotoboothShare -> item.shareButton = Command(this, item)
            is ContainerMessage -> {
                item.subject = Command(this, item)
                item.caption = Command(this, item)
                item.footer = Command(this, item)
                item.link = Command(this, item)
            }
            is ContainerProfile -> { }
            is ContainerUser -> item.photo = Command(this, item)
        }
    }

    override fun releaseItem(item: Container, isCurrent: Boolean) {
        // Clears the same Command fields that initItem sets, branch for branch, so every init has
        // a matching release.
        when (item) {
            is ContainerFeed -> item.createPost?.clear()
            is ContainerInbox -> item.header?.clear()
            is ContainerChatbotChat -> { }
            is ContainerMessages -> item.header?.clear()
            is ContainerHome -> item.header?.clear()
            is ContainerMessageEdit -> {
                item.subject?.clear()
                item.body?.clear()
            }
            is ContainerPhotoboothShare -> item.shareButton?.clear()
            is ContainerMessage -> {
                item.subject?.clear()
                item.caption?.clear()
                item.footer?.clear()
                item.link?.clear()
            }
            is ContainerProfile -> { }
            is ContainerUser -> item.photo?.clear()
        }
    }

    override fun enqueueItem(item: Container, isCurrent: Boolean) {
        when (item) {
            is ContainerFeed -> {
                // Rows with a future visibleFrom are left out; posts are built, sorted with the
                // reverse date comparator and bound through dataSource before the view is told to
                // redraw.
                val rows = visibleRows()
                item.entries = rows.filter { isPost(it) }
                    .map { fill(ContainerMessage(), it, rows) }
                    .sortedWith(MessageDateReverseComparator<ContainerMessage>())
                    .map { dataSource.bind(it) }
                item.fireChange(null, null, "containers")
            }
            is ContainerNotifications -> {
                val rows = visibleRows()
                // Notifications are the rows sent by the Notifications role; filling this list
                // also marks all of them read, which updates the badges.
                item.entries = rows.filter { it.getAsInteger("senderRoleId") == UserFields.Section.Notifications.code }
                    .map { fill(ContainerMessage(), it, rows) }
                    .sortedWith(MessageDateReverseComparator<ContainerMessage>())
                    .map { dataSource.bind(it) }
                item.fireChange(null, null, "containers")

                val unread = DatabaseHelper.QueryBuilder()
                unread.addEquality(UserFields.Section.Notifications.code, "senderRoleId")
                markRead(unread)
            }
            is ContainerInbox -> {
                val rows = visibleRows()
                val unreads = database.query("MessagesUnreads", null)

                // The newest message with each user.
                val last = LinkedHashMap<Int, ContentValues>()
                // Only direct messages count, since partner gives null for feed rows and
                // notifications. Because of <=, of two rows at the same time the later one in
                // query order wins.
                for (row in rows) {
                    val partner = partner(row) ?: continue
                    val previous = last[partner]
                    if (previous == null || previous.getAsDouble("visibleFrom") <= row.getAsDouble("visibleFrom")) last[partner] = row
                }
                val users = ArrayList<ContainerInboxUser>()
                for ((partner, row) in last) {
                    val user = inboxUser(partner)
                    user.lastMessage = fill(ContainerMessage(), row, rows)
                    // Unread rows are counted per sender: two unread rows from user 7 give that
                    // user's row a count of 2.
                    user.unreadCount = unreads.count { it.getAsInteger("senderId") == partner }
                    users.add(user)
                }
                val comparator = MessageDateReverseComparator<ContainerMessage>()
                // Users are sorted by their last message with the same comparator as the feed.
                users.sortWith { a, b -> comparator.compare(a.lastMessage, b.lastMessage) }

                // Chats opened before any message, then the chatbot when the content has one.
                for (row in database.query("MessagesInbox", null)) {
                    // Only chats the current user opened count. The receiver column is text, so it
                    // is parsed; users already listed are skipped, so these rows follow the ones
                    // with messages and carry no lastMessage.
                    if (row.getAsInteger("sender") != model.user.id) continue
                    val partner = row.getAsString("receiver")?.toIntOrNull() ?: continue
                    if (users.none { it.id == partner }) users.add(inboxUser(partner))
                }
                // The chatbot row needs both a chatbot in the language content and a confirmed
                // chatbot user in Users.
                if (model.language?.chatbot != null) {
                    val chatbot = roleUser(UserFields.Section.Chatbot)
                    if (chatbot != null && users.none { it.id == chatbot }) users.add(inboxUser(chatbot))
                }

                item.entries = users.map { dataSource.bind(it) }
                item.fireChange(null, null, "containers")
            }
            is ContainerChatbotChat -> { }
            is ContainerMessages -> {
                val rows = visibleRows()
                val entries = ArrayList<Container>()
                val post = item.source as? ContainerMessage
                // With a source post the screen lists that post's comments; without one it is a
                // direct chat.
                if (post != null) {
                    // The comments, under a three-line copy of the post.
                    rows.firstOrNull { it.getAsString("identifier") == post.identifier }?.let {
                        entries.add(dataSource.bind(fill(ContainerMessage().apply { order = 2 }, it, rows)))
                    }
                    rows.filter { isComment(it, post.identifier) }
                        .map { fill(ContainerChatMessage(), it, rows) }
                        .sortedWith(MessageDateComparator<ContainerMessage>())
                        .forEach { entries.add(dataSource.bind(it)) }
                } else {
                    // The chat's recipient is preferred over the container's user; without an id
                    // the screen keeps its old entries.
                    val partner = ((item as? ContainerChat)?.recipient ?: item.user)?.id ?: return
                    rows.filter { partner(it) == partner }
                        .map { fill(ContainerChatMessage(), it, rows) }
                        .sortedWith(MessageDateComparator<ContainerMessage>())
                        .forEach { entries.add(dataSource.bind(it)) }

                    // Showing the chat clears the partner's unread rows; a post's comments never
                    // have any, since feed messages are not marked unread.
                    val unread = DatabaseHelper.QueryBuilder()
                    unread.addEquality(partner, "senderId")
                    markRead(unread)
                }
                item.entries = entries
                item.fireChange(null, null, "containers")
            }
            is ContainerMessage -> {
                // A message known by its identifier alone, such as a liked one.
                if (item.sentAt != null) return
                // Without an identifier, or with no visible row for it, the message is left
                // unfilled.
                val identifier = item.identifier ?: return
                val rows = visibleRows()
                rows.firstOrNull { it.getAsString("identifier") == identifier }?.let { fill(item, it, rows) }
            }
        }
    }

    override fun dispatchCommand(item: Container, data: Any?, checkOnly: Boolean): Boolean {
        // With checkOnly set, each branch only reports whether it would handle the item and
        // changes nothing.
        when (item) {
            is ContainerLink -> when (item.linkType) {
                // Link type 5 pushes a new feed screen titled like the link, and 6 a new inbox;
                // both always report handled.
                5 -> {
                    if (!checkOnly) {
                        val feed = ContainerFeed()
                        feed.title = item.title
                        model.eventQueue.push(dataSource.addItem(feed))
                    }
                    return true
                }
                6 -> {
                    if (!checkOnly) {
                        val inbox = ContainerInbox()
                        inbox.title = item.title
                        model.eventQueue.push(dataSource.addItem(inbox))
                    }
                    return true
                }
                13 -> {
                    // The chat with the concierge.
                    val concierge = roleUser(UserFields.Section.Concierge) ?: return false
                    if (!checkOnly) {
                        val chat = chatWith(inboxUser(concierge))
                        if (item.title != null) chat.title = item.title
                        // Goes back through the ContainerChat branch below, which records the chat
                        // for the inbox and pushes it.
                        dispatchCommand(chat, null, false)
                    }
                    return true
                }
            }
            is ContainerChatbotChat -> return false
            is ContainerChat -> {
                val recipient = item.recipient ?: return false
                // A chatbot recipient is not handled here, and neither is a ContainerChatbotChat
                // item, which the branch above refuses.
                if (recipient.role == UserFields.Section.Chatbot) return false
                if (!checkOnly) {
                    // Kept for the inbox until a message is exchanged.
                    val inbox = DatabaseHelper.QueryBuilder()
                    inbox.addEquality(model.user.id, "sender")
                    inbox.addEquality(recipient.id.toString(), "receiver")
                    // The count check keeps one row per pair; receiver is stored as text, as the
                    // inbox reads it back.
                    if (database.count("MessagesInbox", inbox) == 0) {
                        val values = DatabaseHelper.QueryBuilder()
                        values.putValue(model.user.id, "sender")
                        values.putValue(recipient.id.toString(), "receiver")
                        database.save("MessagesInbox", values)
                    }
                    model.eventQueue.push(dataSource.addItem(item))
                }
                return true
            }
            // A row of the inbox or of the list of users to chat with.
            is ContainerChatUser -> return openChat(item, checkOnly)
            is ContainerInboxUser -> return openChat(item, checkOnly)
        }
        return false
    }

    override fun handle(command: Command, data: Any?, checkOnly: Boolean): Boolean {
        when (val context = command.context) {
            is ContainerFeed -> if (command === context.createPost) {
                // A post needs a signed-in user. The draft's receiver is a Feed-role user without
                // a node id, which isPost accepts once the message has an identifier.
                if (model.user.id == null) return false
                if (!checkOnly) {
                    val message = ContainerMessage()
                    message.receiver = ContainerUser().apply { role = UserFields.Section.Feed }
                    model.eventQueue.push(dataSource.addItem(ContainerMessageEdit(message)))
                }
            }
            is ContainerInbox -> if (command === context.header) {
                // A new chat: the users who accept messages.
                if (model.user.id == null) return false
                if (!checkOnly) model.eventQueue.push(dataSource.addItem(ContainerChats()))
            }
            is ContainerMessages -> if (command === context.header) {
                val post = context.source as? ContainerMessage
                val recipient = (context as? ContainerChat)?.recipient ?: context.user
                // Sending needs a post or a recipient with an id, and either typed text in filter
                // or an attachment with a cache file.
                if (post == null && recipient?.id == null) return false
                if (context.filter == null && context.attachment?.cacheFile == null) return false
                if (!checkOnly) {
                    val message = ContainerChatMessage()
                    message.text = context.filter
                    message.file = context.attachment
                    // The composer is emptied and the view is told before send, so it clears even
                    // while an image is still uploading.
                    context.filter = null
                    context.attachment = null
                    context.fireChange(null, null, "newText")
                    context.fireChange(null, null, "newfile")
                    // A comment's receiver is the post identifier with the Feed role, which
                    // isComment matches; a direct message goes to the user id with the recipient's
                    // role. The check above ensures a recipient exists when post is null.
                    if (post != null) send(message, post.identifier, UserFields.Section.Feed.code)
                    else send(message, recipient!!.id.toString(), recipient.role.code)
                }
            }
            is ContainerHome -> if (command === context.header) {
                val language = model.language ?: return false
                // Opens the first notifications container in the language content; without a
                // language or such a container the header is not handled.
                val notifications = ProjectXmlHandler.collectAll(language, ContainerNotifications::class.java).firstOrNull() ?: return false
                if (!checkOnly) model.eventQueue.push(notifications)
            }
            is ContainerMessageEdit -> {
                val message = context.message
                if (command === context.subject) {
                    if (message.text == null && message.file == null) return false
                    if (!checkOnly) {
                        send(message, null, UserFields.Section.Feed.code)
                        // The editor is popped only while it is still on top, so a screen pushed
                        // over it stays.
                        if (model.eventQueue.peek() === context) model.eventQueue.pop()
                    }
                } else if (command === context.body) {
                    if (!checkOnly) {
                        // A post not sent yet is only dropped.
                        if (message.identifier != null) send(message, null, UserFields.Section.Feed.code, true)
                        if (model.eventQueue.peek() === context) model.eventQueue.pop()
                    }
                }
            }
            is ContainerPhotoboothShare -> if (command === context.shareButton) {
                val source = context.file?.cacheFile ?: return false
                if (model.user.id == null) return false
                if (!checkOnly) {
                    // The upload moves its file, so a copy is posted.
                    val copy = File(AppUtils.directoryShares, newUuid() + "." + source.extension)
                    // When copying fails the share is not handled and nothing is sent.
                    if (!AppUtils.copyFile(source, copy)) return false
                    val message = ContainerMessage()
                    message.file = ContainerFile().apply { cacheFile = copy }
                    send(message, null, UserFields.Section.Feed.code)
                    if (model.eventQueue.peek() === context) model.eventQueue.pop()
                }
            }
            is ContainerMessage -> when (command) {
                context.subject, context.caption -> {
                    // Only the author edits or deletes a post.
                    if (!isPost(context) || model.user.id == null || context.sender?.nodeId != model.user.id.toString()) return false
                    if (!checkOnly) {
                        // The caption command deletes the post; the subject command opens an
                        // editor on a copy, so the shown message stays unchanged until the edit is
                        // sent.
                        if (command === context.caption) send(context, null, UserFields.Section.Feed.code, true)
                        else {
                            val copy = ContainerMessage()
                            // The copy keeps the identifier, so sending it updates the same server
                            // message and local row.
                            copy.identifier = context.identifier
                            copy.sender = context.sender
                            copy.receiver = context.receiver
                            copy.sentAt = context.sentAt
                            copy.text = context.text
                            copy.file = context.file
                            copy.extras.putAll(context.extras)
                            model.eventQueue.push(dataSource.addItem(ContainerMessageEdit(copy)))
                        }
                    }
                }
                context.footer -> {
                    // Only posts have comments; the comments screen gets the post as its source,
                    // which enqueueItem uses to list them.
                    if (!isPost(context)) return false
                    if (!checkOnly) {
                        val comments = ContainerMessages()
                        comments.source = context
                        model.eventQueue.push(dataSource.addItem(comments))
                    }
                }
                context.link -> return context.extras["6"] != null
            }
            is ContainerUser -> if (command === context.photo) {
                // The photo opens a chat only when the user's IsMessagesEnabled metadata is "1".
                if (context.getMetadataValueOf(UserFields.UserField.IsMessagesEnabled) != "1") return false
                return openChat(context, checkOnly)
            }
            is ContainerFile -> if (command === context.completedCommand) {
                // The upload is done: the waiting message is sent once the server holds the file.
                val resume = uploads.remove(context)
                // The waiting send is removed in both cases and runs only when the resource has a
                // Hash; the resource is then set, so send skips the upload step.
                if (context.resource?.getString("Hash") != null) resume?.invoke()
            }
        }
        return true
    }

    private fun openChat(user: ContainerUser, test: Boolean): Boolean {
        // A user without an id, or the current user, is refused; a check stops before anything is
        // built.
        val id = user.id ?: return false
        if (id == model.user.id) return false
        if (test) return true

        val chat = chatWith(inboxUser(id))
        // A chat started from the list of users replaces that list.
        if (model.eventQueue.peek() is ContainerChats) model.eventQueue.pop()
        // The chat is dispatched through dataSource, and that result becomes this command's
        // result.
        return dataSource.dispatchCommand(chat, null, false)
    }

    private fun chatWith(user: ContainerInboxUser): ContainerChat {
        // Recipient and user point at the same inbox user, and the title is that user's formatted
        // name.
        val chat = ContainerChat()
        chat.recipient = user
        chat.user = user
        chat.title = UserFields.NameFormatter.format(user)
        return chat
    }

    private fun inboxUser(id: Int): ContainerInboxUser {
        val user = ContainerInboxUser()
        user.id = id
        loadUser(user)
        return user
    }

    // The id of the confirmed user of a role.
    private fun roleUser(role: UserFields.Section): Int? {
        // Only confirmed users of the role match and only the id column is read; the result is
        // null when no row matches.
        val query = DatabaseHelper.QueryBuilder()
        query.addEquality(role.code, "roleId")
        query.addEquality(true, "isConfirmed")
        query.addColumns("id")
        return database.queryOne("Users", query)?.getAsInteger("id")
    }

    /**
     * Stores and sends a message, after uploading its picked image. With [deleted] the message is
     * deleted instead.
     */
    private fun send(message: ContainerMessage, receiver: String?, receiverRoleId: Int, deleted: Boolean = false) {
        val file = message.file
        // A picked image without a server resource is uploaded first: the send is parked in
        // uploads and re-run from handle once the file reports completion. A delete never uploads.
        if (!deleted && file != null && file.cacheFile != null && file.resource == null) {
            // The file is added and initialized only when it has no upload command yet;
            // completedCommand makes the finished upload come back to this controller.
            if (file.uploadCommand == null) dataSource.initItem(dataSource.addItem(file), false)
            file.completedCommand = Command(this, file)
            uploads[file] = { send(message, receiver, receiverRoleId) }
            file.uploadCommand?.dispatch(null, false)
            return
        }

        // A new message gets a fresh identifier here, after any upload; edits and deletes keep
        // theirs, so the server message and the local row stay matched.
        if (message.identifier == null) message.identifier = newUuid()
        val identifier = message.identifier!!

        // A file kept from before is sent as it is known: by its name and size.
        val resource: FTMessage? = file?.resource ?: file?.fileName?.let { name ->
            FTResponseResource().apply {
                // "ab12.jpg" gives Hash "ab12" and Extension "jpg", and "a.b.jpg" gives "a.b" and
                // "jpg"; a name without a dot becomes the Hash with an empty Extension, which
                // fileName drops again.
                put(name.substringBeforeLast('.'), "Hash")
                put(name.substringAfterLast('.', ""), "Extension")
                put(file.pixelWidth, "PixelWidth")
                put(file.pixelHeight, "PixelHeight")
            }
        }
        val fileName = resource?.let { fileName(it) }
        val data = if (message.extras.isEmpty()) null else JSONObject(message.extras as Map<*, *>).toString()

        // The outgoing message has the same shape as the messages of a sync answer; having a
        // Message is what onAuthenticated and onItemAdded use to tell a send from a sync.
        val value = RequestMessages.ResponseMessage()
        value.put(identifier, "Identifier")
        value.put(receiver, "Receiver")
        value.put(receiverRoleId, "ReceiverRoleId")
        value.put(message.text, "Text")
        value.put(data, "Data")
        if (resource != null) value.put(resource, "Resource")
        if (deleted) value.put(true, "IsDeleted")
        val request = RequestMessages()
        request.put(value, "Message")
        model.requests.add(request)

        // The local row is written at once, so the lists show the change before the server
        // answers.
        val where = DatabaseHelper.QueryBuilder()
        where.addEquality(identifier, "identifier")
        if (deleted) {
            // A delete removes only the Messages row; the author's own messages never get an
            // unread row.
            database.delete("Messages", where)
        } else {
            val previous = database.queryOne("Messages", where)
            val values = DatabaseHelper.QueryBuilder()
            values.putValue(identifier, "identifier")
            values.putValue(model.user.id, "sender")
            values.putValue(model.user.role.code, "senderRoleId")
            values.putValue(receiver, "receiver")
            values.putValue(receiverRoleId, "receiverRoleId")
            // An edit keeps its row's time so it doesn't move in the lists; a new message gets the
            // current time in seconds, so 12345 ms gives 12.345.
            values.putValue(previous?.getAsDouble("visibleFrom") ?: (Date().time / 1000.0), "visibleFrom")
            values.putValue(message.text, "text")
            values.putValue(data, "data")
            values.putValue(fileName, "fileHash")
            values.putValue(resource?.getInteger("PixelWidth"), "fileWidth")
            values.putValue(resource?.getInteger("PixelHeight"), "fileHeight")
            values.addEquality(identifier, "identifier")
            database.save("Messages", values)
        }

        reload()
    }

    private fun <T : ContainerMessage> fill(message: T, row: ContentValues, rows: List<ContentValues>): T {
        val identifier = row.getAsString("identifier")
        message.identifier = identifier
        // visibleFrom is in seconds and Date takes milliseconds, so 12.5 becomes 12500 ms.
        message.sentAt = Date((row.getAsDouble("visibleFrom") * 1000).toLong())
        message.text = row.getAsString("text")

        val sender = ContainerUser()
        // The integer sender id becomes the text node id that the author checks in handle compare
        // with the user's id.
        sender.nodeId = row.getAsInteger("sender").toString()
        loadUser(sender)
        message.sender = sender

        val receiver = ContainerUser()
        receiver.nodeId = row.getAsString("receiver")
        // When fromCode gives null, such as for a missing code, the role is Unknown.
        receiver.role = UserFields.Section.fromCode(row.getAsString("receiverRoleId")?.toIntOrNull()) ?: UserFields.Section.Unknown
        message.receiver = receiver

        // Cleared first because a message can be filled again, as enqueueItem does for a
        // ContainerMessage; every JSON value is read back as a string, and data that doesn't parse
        // leaves extras empty.
        message.extras.clear()
        row.getAsString("data")?.let { data ->
            runCatching { JSONObject(data) }.getOrNull()?.let { json ->
                json.keys().forEach { key -> message.extras[key] = json.optString(key) }
            }
        }

        // The file is rebuilt from its stored name and pixel size and added through dataSource;
        // without a fileHash the message has no file.
        message.file = row.getAsString("fileHash")?.let { name ->
            dataSource.addItem(ContainerFile().apply {
                status = 3
                fileName = name
                pixelWidth = row.getAsInteger("fileWidth")
                pixelHeight = row.getAsInteger("fileHeight")
            })
        }

        val me = model.user.id?.toString()
        if (isPost(row)) {
            // For a post, category holds its comment count and pinned whether the current user
            // wrote one: three comments, one of them the user's, give 3 and true.
            val comments = rows.filter { isComment(it, identifier) }
            message.category = comments.size
            message.pinned = comments.any { it.getAsInteger("sender").toString() == me }
        }
        // The user's own chat messages.
        if (message is ContainerChatMessage) message.isOwn = sender.nodeId == me
        return message
    }

    private fun visibleRows(): List<ContentValues> {
        // Both sides are in seconds; a row without visibleFrom counts as 0 and is always visible.
        val now = Date().time / 1000.0
        return database.query("Messages", null).filter { (it.getAsDouble("visibleFrom") ?: 0.0) <= now }
    }

    /**
     * The role is compared as text with the Feed code, and a post has no receiver, while a comment
     * has the post identifier there.
     */
    private fun isPost(row: ContentValues): Boolean =
        row.getAsString("receiver") == null && row.getAsString("receiverRoleId") == UserFields.Section.Feed.code.toString()

    /**
     * A message counts as a post only once it has an identifier, so an unsent draft is not one.
     */
    private fun isPost(message: ContainerMessage): Boolean =
        message.identifier != null && message.receiver?.role == UserFields.Section.Feed && message.receiver?.nodeId == null

    /**
     * A null post identifier never matches, so a message without an identifier has no comments.
     */
    private fun isComment(row: ContentValues, post: String?): Boolean =
        post != null && row.getAsString("receiver") == post && row.getAsString("receiverRoleId") == UserFields.Section.Feed.code.toString()

    // The other user of a direct message, or null for feed posts, comments and notifications.
    private fun partner(row: ContentValues): Int? {
        // The partner is the receiver when the current user sent the row, else the sender: user 5
        // writing to "9" and user 9 writing to 5 both give 9, so both sides share one chat.
        if (row.getAsString("receiverRoleId") == UserFields.Section.Feed.code.toString()) return null
        if (row.getAsInteger("senderRoleId") == UserFields.Section.Notifications.code) return null
        val sender = row.getAsInteger("sender")
        return if (sender == model.user.id) row.getAsString("receiver")?.toIntOrNull() else sender
    }

    /**
     * Non-empty Hash and Extension are joined by a dot: "ab12" and "jpg" give "ab12.jpg", "ab12"
     * alone gives "ab12", and neither gives null.
     */
    private fun fileName(resource: FTMessage): String? =
        StringUtils.nullIfEmpty(arrayOf(resource.getString("Hash"), resource.getString("Extension"))
            .filter { !StringUtils.isEmpty(it) }.joinToString("."))

    private fun markRead(query: DatabaseHelper.QueryBuilder) {
        // With nothing to clear, the badges and inboxes are left as they are.
        if (database.count("MessagesUnreads", query) == 0) return
        database.delete("MessagesUnreads", query)
        updateBadges()
        // Inboxes on the stack are refilled so their per-user counts drop too.
        model.eventQueue.filterIsInstance<ContainerInbox>().forEach { enqueueItem(it, false) }
    }

    // Unread notifications, then unread concierge messages, then all other unread messages.
    private fun countUnreads(): Triple<Int, Int, Int> {
        val unreads = database.query("MessagesUnreads", null)
        val notifications = unreads.count { it.getAsInteger("senderRoleId") == UserFields.Section.Notifications.code }
        val concierge = unreads.count { it.getAsInteger("senderRoleId") == UserFields.Section.Concierge.code }
        // Only notifications are subtracted, so the third count also includes concierge messages:
        // 2 notifications, 1 concierge and 4 others give (2, 1, 5).
        return Triple(notifications, concierge, unreads.size - notifications)
    }

    /** The inbox and concierge tab badges and the home's unread notifications. */
    private fun updateBadges() {
        val (notifications, concierge, messages) = countUnreads()
        val navigation = model.navigation
        for (tab in navigation.tabs) {
            // A tab whose link type is 6 shows the message count and 13 the concierge count; a
            // zero count removes the badge, and other tabs keep theirs.
            val count = when ((tab as? ContainerLink)?.linkType) {
                6 -> messages
                13 -> concierge
                else -> continue
            }
            if (count > 0) navigation.tabsBadges[tab] = count.toString() else navigation.tabsBadges.remove(tab)
        }
        navigation.fireChange(null, null, "tabsBadges")

        for (home in model.eventQueue.filterIsInstance<ContainerHome>()) {
            // Every home on the stack gets the unread notification count, as in initItem.
            home.selectedTab = notifications
            home.fireChange(null, null, "countNotificationsUnread")
        }
    }

    // Refills the message lists on the screen stack.
    private fun reload() {
        // A snapshot of the stack is iterated, so changes made to it while lists are refilled
        // don't disturb the loop.
        for (item in model.eventQueue.toList()) {
            if (item is ContainerFeed || item is ContainerInbox || item is ContainerNotifications || item is ContainerMessages) enqueueItem(item, false)
        }
    }
}
