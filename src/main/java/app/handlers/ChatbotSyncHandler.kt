/*
 * Runs a scripted chatbot chat on the device and keeps its local sessions and answers in step with
 * a remote request. dispatchCommand picks an eligible conversation and pushes a new chat with a
 * fresh sessionId onto model.eventQueue. initItem and handle then call advanceConversation, which
 * shows one step per call and waits for the user's choice. handle writes each answer to
 * ChatbotAnswers, creates the ChatbotSessions row on the first answer, and adds matching rows to
 * the *Syncs tables. onAuthenticated sends those pending sync rows in one RequestChatbot, and
 * onItemAdded deletes them once a reply with status 0 arrives.
 */
package app.handlers

import android.content.ContentValues
import android.content.Context
import app.action.Command
import app.collections.StringUtils
import app.model.Container as ContainerBase
import app.model.ContainerCollection
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.inbox.text.UserFields
import com.alsator.template.valueObjects.ContainerChat
import com.alsator.template.valueObjects.ContainerChatbot
import com.alsator.template.valueObjects.ContainerChatbot.Conversation
import com.alsator.template.valueObjects.ContainerChatbotChat
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestChatbot
import com.alsator.template.valueObjects.RequestChatbot.ResponseChatbot
import com.alsator.template.valueObjects.RequestChatbot.ResponseChatbotAnswer
import com.alsator.template.valueObjects.RequestChatbot.ResponseChatbotSession
import java.util.Date

/**
 * The unchecked casts are the List and Map values that onItemAdded reads back out of the request
 * and response with getValue.
 */
@Suppress("UNCHECKED_CAST")
class ChatbotSyncHandler(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource)
    : ContentController(model, database, context, dataSource) {

    /**
     * Only one RequestChatbot is queued at a time, so calls made while one is in flight do
     * nothing; onItemAdded calls this again when rows are still pending after a reply.
     */
    override fun onAuthenticated() {
        if (model.requests.any { it is RequestChatbot }) {
            return
        }
        val chatbotRequest = RequestChatbot()
        var queryBuilder: DatabaseHelper.QueryBuilder
        val sessionSyncs = database.query("ChatbotSessionsSyncs", null)
        if (sessionSyncs.isNotEmpty()) {
            val sessions = ArrayList<ResponseChatbotSession>()
            for (sessionSync in sessionSyncs) {
                queryBuilder = DatabaseHelper.QueryBuilder()
                queryBuilder.addEquality(sessionSync.get("identifierSession") as? String, "identifier")
                // Each session sync row must point at an existing ChatbotSessions row, or the
                // non-null assertion throws.
                val session = database.queryOne("ChatbotSessions", queryBuilder)!!
                val responseChatbotSession = ResponseChatbotSession()
                sessions.add(responseChatbotSession)
                // The sync row's id becomes the identifier of the outgoing object, so after a
                // reply onItemAdded can delete exactly the sync rows that were sent.
                responseChatbotSession.identifier = sessionSync.getAsString("identifierSync")
                responseChatbotSession.setValue(model.project.id, "ProjectId")
                responseChatbotSession.setValue(model.user.id, "UserId")
                responseChatbotSession.setValue(session.getAsString("identifier"), "Identifier")
                responseChatbotSession.setValue(session.getAsString("identifierConversation"), "IdentifierConversation")
                // Times are seconds since the epoch as doubles, as written by closeSession and
                // handle; endedOn stays absent until closeSession stamps it.
                responseChatbotSession.setValue(session.getAsDouble("startedOn"), "StartedOn")
                responseChatbotSession.setValue(session.getAsDouble("endedOn"), "EndedOn")
            }
            chatbotRequest.setValue(sessions, "Sessions")
        }
        val answerSyncs = database.query("ChatbotAnswersSyncs", null)
        if (answerSyncs.isNotEmpty()) {
            // Groups answers by session id, in the order the sync rows were read. For example,
            // answer syncs a1 and a2 for session A and b1 for session B give {A: [a1, a2], B:
            // [b1]}.
            val answersBySession = LinkedHashMap<String, MutableList<ResponseChatbotAnswer>>()
            for (answerSync in answerSyncs) {
                queryBuilder = DatabaseHelper.QueryBuilder()
                queryBuilder.addEquality(answerSync.getAsString("identifierAnswer"), "identifier")
                // Each answer sync row must reference an existing answer row, and that row needs
                // an identifierSession.
                val answer = database.queryOne("ChatbotAnswers", queryBuilder)!!
                var answers = answersBySession[answer.getAsString("identifierSession")!!]
                if (answers == null) {
                    answers = ArrayList()
                    answersBySession[answer.getAsString("identifierSession")!!] = answers
                }
                val responseChatbotAnswer = ResponseChatbotAnswer()
                answers.add(responseChatbotAnswer)
                responseChatbotAnswer.identifier = answerSync.getAsString("identifierSync")
                responseChatbotAnswer.setValue(answer.getAsString("identifierMessage"), "IdentifierMessage")
                responseChatbotAnswer.setValue(answer.getAsString("identifierAnswer"), "IdentifierAnswer")
                responseChatbotAnswer.setValue(answer.getAsString("value"), "Value")
            }
            chatbotRequest.setValue(answersBySession, "Answers")
        }
        // If there were no sync rows, the request still goes out, with neither Sessions nor
        // Answers set.
        model.requests.add(chatbotRequest)
    }

    /**
     * Reacts only to items added to model.pendingRequests, where a reply to the chatbot request is
     * expected to arrive.
     */
    override fun onItemAdded(collection: ContainerCollection<RequestBase>, item: RequestBase) {
        if (collection !== model.pendingRequests) {
            return
        }
        if (item is RequestChatbot) {
            // The request leaves the pending list whatever its status. On failure the sync rows
            // stay in the database and are sent again by the next onAuthenticated.
            collection.remove(item)
            // A null response also counts as a failure here, because null is not equal to 0.
            if (item.response?.getStatus() != 0) {
                return
            }
            // These are the same ResponseChatbotSession objects built in onAuthenticated, so their
            // identifier is the id of the sync row to delete.
            var syncs = item.getValue("Sessions") as? List<*>
            syncs?.forEach { sync ->
                val queryBuilder = DatabaseHelper.QueryBuilder()
                queryBuilder.addEquality((sync as ResponseChatbotSession).identifier, "identifierSync")
                database.delete("ChatbotSessionsSyncs", queryBuilder)
            }
            // Holds the session-to-answers map set in onAuthenticated; only the answer lists are
            // used, and the session keys are ignored.
            val syncAnswers = item.getValue("Answers") as? Map<*, *>
            syncAnswers?.forEach { (_, syncEntities) ->
                (syncEntities as List<*>).forEach { syncEntity ->
                    val queryBuilder = DatabaseHelper.QueryBuilder()
                    queryBuilder.addEquality((syncEntity as ResponseChatbotAnswer).identifier, "identifierSync")
                    database.delete("ChatbotAnswersSyncs", queryBuilder)
                }
            }
            (item.response as? ResponseChatbot)?.also { response ->
                syncs = response.getValue("Sessions") as? List<*>
                // Sessions returned by the server are stored locally only when no row with that
                // identifier exists. A missing StartedOn or EndedOn is stored as 0.
                syncs?.forEach { sync ->
                    var queryBuilder = DatabaseHelper.QueryBuilder()
                    queryBuilder.addEquality((sync as ResponseChatbotSession).getAttribute("Identifier"), "identifier")
                    if (database.count("ChatbotSessions", queryBuilder) > 0) {
                        return@forEach
                    }
                    queryBuilder = DatabaseHelper.QueryBuilder()
                    queryBuilder.putValue(sync.getAttribute("Identifier"), "identifier")
                    queryBuilder.putValue(sync.getAttribute("IdentifierConversation"), "identifierConversation")
                    queryBuilder.putValue(sync.getNumber("StartedOn") ?: 0, "startedOn")
                    queryBuilder.putValue(sync.getNumber("EndedOn") ?: 0, "endedOn")
                    database.save("ChatbotSessions", queryBuilder)
                }
            }
            // Rows added by closeSession or handle while the request was in flight were skipped by
            // onAuthenticated's early return, so they are sent now.
            if (database.count("ChatbotSessionsSyncs", null) > 0 || database.count("ChatbotAnswersSyncs", null) > 0) {
                onAuthenticated()
            }
        }
    }

    /**
     * Without a sessionId there is no session to close. A chat in which nothing was answered has
     * no session row yet, so only the pending syncs are pushed.
     */
    fun closeSession(chatbotChat: ContainerChatbotChat) {
        if (chatbotChat.sessionId == null) {
            return
        }
        var queryBuilder = DatabaseHelper.QueryBuilder()
        queryBuilder.addEquality(chatbotChat.sessionId, "identifier")
        val session = database.queryOne("ChatbotSessions", queryBuilder)
        if (session != null) {
            queryBuilder = DatabaseHelper.QueryBuilder()
            // Copies the whole stored row so that the save writes every column back, with only
            // endedOn changed to the current time in seconds.
            queryBuilder.putAll(session)
            queryBuilder.putValue(Date().time / 1000.0, "endedOn")
            queryBuilder.addEquality(chatbotChat.sessionId, "identifier")
            database.save("ChatbotSessions", queryBuilder)
            queryBuilder = DatabaseHelper.QueryBuilder()
            // Queues the closed session for upload under a new sync id.
            queryBuilder.putValue(newUuid(), "identifierSync")
            queryBuilder.putValue(chatbotChat.sessionId, "identifierSession")
            queryBuilder.addEquality(chatbotChat.sessionId, "identifierSession")
            database.save("ChatbotSessionsSyncs", queryBuilder)
        }
        // Called even when no session row exists, so that any other pending sync rows are sent.
        onAuthenticated()
    }

    /**
     * A conversation is eligible only inside its optional triggeredAfter/triggeredUntil window. If
     * finished is false, it is also eligible only while no local session refers to it yet.
     */
    fun isConversationEligible(conversation: Conversation): Boolean {
        val now = Date()
        // Not eligible before the triggeredAfter date or after the triggeredUntil date.
        if (conversation.triggeredAfter != null && conversation.triggeredAfter!!.date.compareTo(now) > 0) {
            return false
        }
        if (conversation.triggeredUntil != null && conversation.triggeredUntil!!.date.compareTo(now) < 0) {
            return false
        }
        // When finished is true, the conversation may run again even after earlier sessions.
        if (!conversation.finished) {
            val queryBuilder = DatabaseHelper.QueryBuilder()
            queryBuilder.addEquality(conversation.nodeId, "identifierConversation")
            if (database.count("ChatbotSessions", queryBuilder) > 0) {
                return false
            }
        }
        return true
    }

    /**
     * Each call shows at most one new step: either a bot message, a bot file, or the set of answer
     * options. Progress is kept in chatbotChat.participants, which holds the ids of steps already
     * shown, so every call can walk again from the first message.
     */
    fun advanceConversation(chatbotChat: ContainerChatbotChat) {
        // Only the chat on top of the event queue is advanced; any other chat is left unchanged.
        if (model.eventQueue.peek() !== chatbotChat) {
            return
        }
        val conversation = chatbotChat.conversation ?: return
        if (conversation.messages.isEmpty()) {
            return
        }
        val sessionId = chatbotChat.sessionId
        val questions = conversation.messages
        // Maps each message id to the stored answer row of this session; if a message has several
        // rows, the last one read wins.
        val answersByMessage = LinkedHashMap<String, ContentValues>()
        var queryBuilder = DatabaseHelper.QueryBuilder()
        queryBuilder.addEquality(sessionId, "identifierSession")
        val results = database.query("ChatbotAnswers", queryBuilder)
        for (result in results) {
            answersByMessage[result.getAsString("identifierMessage")!!] = result
        }
        // Walk the conversation and show the first step that is not displayed yet
        var question: ContainerChatbot.Message? = questions.first()
        // question is the message being walked and link is the current node. At the top of the
        // loop both are the same message; after an answer is followed, link is the chosen answer.
        var link: ContainerLink? = question
        while (true) {
            // A message not yet in participants is shown as an automatic message from the chat's
            // user, and the walk stops there until the next call.
            if (!chatbotChat.participants.contains(link!!.nodeId)) {
                chatbotChat.participants.add(link.nodeId)
                val chatbotMessage = ContainerChatbotMessage()
                chatbotMessage.sender = chatbotChat.user
                chatbotMessage.text = expandMetadataPlaceholders(link.getAttribute("Text"))
                chatbotMessage.automatic = true
                chatbotChat.entries = chatbotChat.entries + dataSource.prepare(chatbotMessage)
                chatbotChat.fireChange(null, null, "containers")
                return
            }
            if (link.file?.fileName != null) {
                // Files are keyed as nodeId plus fileName. For example, node m1 with file a.pdf is
                // recorded as "m1a.pdf", so the file shows after its text and only once.
                if (!chatbotChat.participants.contains("${link.nodeId}${link.file!!.fileName!!}")) {
                    chatbotChat.participants.add("${link.nodeId}${link.file!!.fileName!!}")
                    val chatbotMessage = ContainerChatbotMessage()
                    chatbotMessage.sender = chatbotChat.user
                    chatbotMessage.file = link.file
                    chatbotMessage.automatic = true
                    chatbotChat.entries = chatbotChat.entries + dataSource.prepare(chatbotMessage)
                    chatbotChat.fireChange(null, null, "containers")
                    return
                }
            }
            val questionAnswers = question!!.answers
            if (questionAnswers.isNotEmpty()) {
                val answerValues = answersByMessage[link.nodeId]
                // With no stored answer, one own message per option is appended, each carrying its
                // answer. The walk then waits for handle to receive the user's choice.
                if (answerValues == null) {
                    for (answer in questionAnswers) {
                        val chatbotMessage = ContainerChatbotMessage()
                        chatbotMessage.isOwn = true
                        chatbotMessage.text = answer.getAttribute("Text")
                        chatbotMessage.answer = answer
                        chatbotChat.entries = chatbotChat.entries + dataSource.prepare(chatbotMessage)
                        chatbotChat.fireChange(null, null, "containers")
                    }
                    return
                }
                val answerId = answerValues.getAsString("identifierAnswer")
                // The stored answer id picks the branch. If no option has that id, link becomes
                // null and the loop ends with closeSession.
                link = questionAnswers.firstOrNull { it.nodeId == answerId }
                if (link != null) {
                    // An answer seen for the first time replaces the trailing option messages with
                    // the user's stored value. The recursive call then shows whatever follows that
                    // answer.
                    if (!chatbotChat.participants.contains(answerId)) {
                        chatbotChat.participants.add(answerId!!)
                        // Remove the answer options still offered at the end of the chat
                        while (true) {
                            // Drops messages from the end while they carry an answer, so only the
                            // offered options are removed and earlier dialogue stays.
                            val chatbotMessage = chatbotChat.entries.lastOrNull() as? ContainerChatbotMessage ?: break
                            if (chatbotMessage.answer == null) {
                                break
                            }
                            chatbotChat.entries = chatbotChat.entries.dropLast(1)
                            chatbotChat.fireChange(null, null, "containers")
                        }
                        val chatbotMessage = ContainerChatbotMessage()
                        chatbotMessage.isOwn = true
                        chatbotMessage.text = answerValues.get("value") as? String
                        chatbotChat.entries = chatbotChat.entries + dataSource.prepare(chatbotMessage)
                        chatbotChat.fireChange(null, null, "containers")
                        advanceConversation(chatbotChat)
                        return
                    }
                }
            }
            // A message without answer options leaves link on the message itself, so the walk
            // continues from its target.
            if (link == null) {
                break
            }
            question = link.target as? ContainerChatbot.Message
            // The walk continues while the target is a message of the same conversation. Any other
            // target ends the conversation.
            if (question?.conversation === conversation) {
                link = question
                continue
            }
            // Leaving the conversation closes the session before any navigation. Targets with
            // linkType 1 are not navigated to.
            closeSession(chatbotChat)
            if (chatbotChat === model.eventQueue.peek()) {
                val chatConversation = chatbotChat.conversation
                if (chatConversation != null && link.linkType != 1) {
                    // The back command runs before dispatching the link when the target is not a
                    // message of the chat's conversation.
                    if ((link.target as? ContainerChatbot.Message)?.conversation !== chatConversation) {
                        chatbotChat.backCommand?.dispatch(null, false)
                    }
                    model.navigation.dispatchCommand?.dispatch(link, false)
                }
            }
            return
        }
        // Reached only when a stored answer matched no option.
        closeSession(chatbotChat)
    }

    /**
     * Receives the response and question commands that initItem attaches to each chatbot message;
     * it tells them apart by object identity.
     */
    override fun handle(source: Command, arg: Any?, checkOnly: Boolean): Boolean {
        if (source.context !is ContainerChatbotMessage) {
            return true
        }
        val containerChatbotMessage = source.context as ContainerChatbotMessage
        // Answers count only for the chat on top of the event queue; with no such chat or no
        // conversation the command is refused.
        val eventChatbot = model.eventQueue.peek() as? ContainerChatbotChat ?: return false
        val conversation = eventChatbot.conversation ?: return false
        if (source === containerChatbotMessage.response) {
            val answer = containerChatbotMessage.answer ?: return false
            var userText: String? = null
            // For type 1, the answer's Text is used, or its nodeId when Text is blank. For type 2,
            // the text comes from arg. For any other type userText stays null and the command is
            // refused.
            when (answer.type) {
                1 -> {
                    for (value in listOf(answer.getAttribute("Text"), answer.nodeId)) {
                        if (StringUtils.isBlank(value)) {
                            continue
                        }
                        userText = StringUtils.trim(value)
                        break
                    }
                }
                2 -> {
                    userText = (arg as? String)
                    if (StringUtils.isBlank(userText)) {
                        userText = null
                    } else {
                        userText = StringUtils.trim(userText)
                    }
                }
            }
            if (StringUtils.trim(userText).isNullOrEmpty()) {
                return false
            }
            // Rows are written only when checkOnly is false.
            if (!checkOnly) {
                var queryBuilder = DatabaseHelper.QueryBuilder()
                queryBuilder.addEquality(eventChatbot.sessionId, "identifier")
                // The session row is created when the first answer is written, together with a
                // session sync row, so that closeSession later has a row to stamp.
                if (database.count("ChatbotSessions", queryBuilder) == 0) {
                    queryBuilder = DatabaseHelper.QueryBuilder()
                    queryBuilder.putValue(eventChatbot.sessionId, "identifier")
                    queryBuilder.putValue(conversation.nodeId, "identifierConversation")
                    queryBuilder.putValue(Date().time / 1000.0, "startedOn")
                    database.save("ChatbotSessions", queryBuilder)
                    queryBuilder = DatabaseHelper.QueryBuilder()
                    queryBuilder.putValue(newUuid(), "identifierSync")
                    queryBuilder.putValue(eventChatbot.sessionId, "identifierSession")
                    database.save("ChatbotSessionsSyncs", queryBuilder)
                }
                // The answer row gets its own id, and the sync row refers to it through
                // identifierAnswer, which is how onAuthenticated finds the answer again.
                val identifierAnswer = newUuid()
                queryBuilder = DatabaseHelper.QueryBuilder()
                queryBuilder.putValue(identifierAnswer, "identifier")
                queryBuilder.putValue(eventChatbot.sessionId, "identifierSession")
                queryBuilder.putValue(answer.message!!.nodeId, "identifierMessage")
                queryBuilder.putValue(answer.nodeId, "identifierAnswer")
                queryBuilder.putValue(userText, "value")
                database.save("ChatbotAnswers", queryBuilder)
                queryBuilder = DatabaseHelper.QueryBuilder()
                queryBuilder.putValue(newUuid(), "identifierSync")
                queryBuilder.putValue(identifierAnswer, "identifierAnswer")
                database.save("ChatbotAnswersSyncs", queryBuilder)
                // The new row is now in answersByMessage, so the walk echoes the answer and moves
                // past it.
                advanceConversation(eventChatbot)
            }
        } else if (source === containerChatbotMessage.question) {
            // Option messages carry an answer and refuse the question command; only plain messages
            // may advance the chat this way.
            if (containerChatbotMessage.answer != null) {
                return false
            }
            if (!checkOnly) {
                advanceConversation(eventChatbot)
            }
        }
        // Messages matching neither command fall through and are reported as handled.
        return true
    }

    override fun releaseItem(containerBase: ContainerBase, async: Boolean) {
        if (containerBase is ContainerChatbotMessage) {
            // Clears both commands that initItem created for the message.
            containerBase.response?.clear()
            containerBase.question?.clear()
        }
    }

    override fun initItem(containerBase: ContainerBase, async: Boolean) {
        if (containerBase is ContainerChatbotChat) {
            // Looks up one confirmed user with roleId 8. When that user loads, the user becomes
            // the sender of the automatic messages.
            val queryBuilder = DatabaseHelper.QueryBuilder()
            queryBuilder.addEquality(8, "roleId")
            queryBuilder.addEquality(true, "isConfirmed")
            queryBuilder.addColumns("id")
            val user = database.queryOne("Users", queryBuilder)
            if (user != null) {
                val containerUser = ContainerUser()
                containerUser.id = user.getAsInteger("id")
                if (loadUser(containerUser)) {
                    containerBase.user = containerUser
                }
            }
            // Shows the first step as soon as the chat is set up.
            advanceConversation(containerBase)
        } else if (containerBase is ContainerChatbotMessage) {
            // Both commands route back to handle on this object, with the message as context.
            containerBase.response = Command(this, containerBase)
            containerBase.question = Command(this, containerBase)
        }
    }

    override fun dispatchCommand(containerBase: ContainerBase, item: Any?, checkOnly: Boolean): Boolean {
        if (containerBase is ContainerChatbotChat) {
            var conversation: ContainerChatbot.Conversation? = null
            val chatbot = model.language?.chatbot
            val conversations = chatbot?.conversations
            if (conversations != null) {
                if (conversations.isNotEmpty()) {
                    // Paused and ineligible conversations are dropped, and one of the rest is
                    // chosen at random. If none remain, dispatching fails.
                    val field = conversations.filter { !it.paused && isConversationEligible(it) }
                    conversation = field.randomOrNull()
                }
            }
            if (conversation == null) {
                return false
            }
            // Returns false only when checkOnly is true and the nested open fails. With checkOnly false it
            // returns true whatever the nested open returns.
            return !(!dispatchCommand(conversation, null, checkOnly) && checkOnly)
        }
        // A chat whose recipient has the Chatbot role, or a link with linkType 16, is turned into
        // a new empty chatbot chat and goes through the branch above.
        if (containerBase is ContainerChat) {
            val inboxUser = containerBase.recipient
            if (inboxUser?.role == UserFields.Section.Chatbot) {
                return !(!dispatchCommand(ContainerChatbotChat(), null, checkOnly) && checkOnly)
            }
            return false
        }
        if (containerBase is ContainerLink) {
            if (containerBase.linkType == 16) {
                return !(!dispatchCommand(ContainerChatbotChat(), null, checkOnly) && checkOnly)
            }
            return false
        }
        if (containerBase is ContainerChatbot.Conversation) {
            if (!isConversationEligible(containerBase)) {
                return false
            }
            if (model.language?.chatbot == null) {
                return false
            }
            val queryBuilder = DatabaseHelper.QueryBuilder()
            queryBuilder.addEquality(8, "roleId")
            queryBuilder.addEquality(true, "isConfirmed")
            queryBuilder.addColumns("id")
            val rowUser = database.queryOne("Users", queryBuilder)
            // With no matching confirmed user the conversation cannot start, and a checkOnly call
            // reports false as well.
            val userId = rowUser?.getAsInteger("id") ?: return false
            // A checkOnly call only checks eligibility and the user. The chat is built and queued
            // only when checkOnly is false.
            if (!checkOnly) {
                val containerUser = ContainerInboxUser()
                containerUser.id = userId
                // The chat is not created when the user cannot be loaded.
                if (!loadUser(containerUser)) {
                    return false
                }
                val containerChat = ContainerChatbotChat()
                // The chat title is the formatted name of that user.
                containerChat.setTitle(UserFields.NameFormatter.format(containerUser))
                containerChat.isChatbot = true
                containerChat.isLocal = true
                // A fresh UUID sessionId becomes the session identifier for everything stored from
                // this chat.
                containerChat.sessionId = newUuid()
                containerChat.conversation = containerBase
                // The prepared chat goes on top of the event queue, which is the condition
                // advanceConversation and handle check before acting.
                model.eventQueue.push(dataSource.prepare(containerChat))
            }
            return true
        }
        return false
    }
}
