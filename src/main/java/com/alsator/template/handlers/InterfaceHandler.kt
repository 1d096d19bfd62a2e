/*
 * Collects queued requests from the model, merges them into one outgoing message with device and
 * app details, encodes it as JSON and sends it on an IO coroutine through one of three
 * continuation classes. register adds the handler as a listener on model.requests, and each added
 * request restarts a 250 ms flush timer on the main looper. The pending flag keeps one message out
 * at a time: sendPending sets it, and deliverResponse clears it, attaches the responses, moves
 * answered requests to pendingRequests and calls sendPending again. createResponse maps reply type
 * names to message objects, and assignRequestNames sets the wire type names on a request tree
 * before encoding.
 */
package com.alsator.template.handlers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.collections.AppUtils
import app.model.ContainerCollection
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.handlers.ContentController
import app.handlers.DataSource
import app.handlers.DownloadFileContinuation
import app.handlers.DownloadResponseContinuation
import app.handlers.UploadFileContinuation
import app.serialization.RequestSerializer
import com.dgtl.obermark.R
import com.alsator.template.valueObjects.RequestAttendees
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestChatbot
import com.alsator.template.valueObjects.RequestContacts
import com.alsator.template.valueObjects.RequestContent
import com.alsator.template.valueObjects.RequestFile
import com.alsator.template.valueObjects.RequestLikes
import com.alsator.template.valueObjects.RequestMessages
import com.alsator.template.valueObjects.RequestPictures
import com.alsator.template.valueObjects.RequestSessions
import com.alsator.template.valueObjects.RequestTracking
import com.alsator.template.valueObjects.RequestUser
import ftcore.FTMessage
import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource
import http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InterfaceHandler(viewModel: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource) : ContentController(viewModel, database, context, dataSource), ContainerCollection.Listener<RequestBase>, RequestSerializer.Delegate {

    /**
     * True from the moment sendPending builds a message until deliverResponse clears it. While it
     * is set, sendPending returns at once.
     */
    var pending = false
    /**
     * Holds the flush scheduled by onItemAdded. It is null when sendPending has already cancelled
     * that flush.
     */
    var debounceHandler: Handler? = null
    val serializer: RequestSerializer = RequestSerializer()
    val deviceIdentifier: String
    val appVersion: String

    /**
     * The device id is created once and saved in shared preferences, so later launches reuse it as
     * DeviceIdentifier.
     */
    init {
        val prefs = appContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
        var deviceId = prefs.getString("IdentifierDevice", null)
        if (deviceId == null) {
            deviceId = ContentController.newUuid()
            appContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("IdentifierDevice", deviceId)
                .apply()
        }
        this.deviceIdentifier = deviceId

        // From API 33 the PackageInfoFlags overload is used. Older releases take the int flags
        // overload.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext().packageManager.getPackageInfo(
                appContext().packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            appContext().packageManager.getPackageInfo(appContext().packageName, 0)
        }
        this.appVersion = packageInfo!!.versionName as String

        serializer.setDelegate(this)
        // The server URL is set on HttpClient here, before any send can happen.
        HttpClient.serverUrl = appContext().getString(R.string.server_url)
    }

    override fun unregister() {
        val listeners = model.requests.listeners
        if (listeners.contains(this)) {
            listeners.remove(this)
        }
        super.unregister()
    }

    /**
     * super.register runs first. The listener is added only if absent, so one added item cannot
     * schedule two flushes. sendPending then sends requests queued while the handler was
     * unregistered.
     */
    override fun register() {
        super.register()

        val listeners = model.requests.listeners
        if (!listeners.contains(this)) {
            listeners.add(this)
        }

        sendPending()
    }

    /**
     * Each addition cancels the earlier timer and posts a new one. For example, requests added at
     * 0, 100 and 200 ms cause a single sendPending at about 450 ms, which sends them together.
     */
    override fun onItemAdded(collection: ContainerCollection<RequestBase>, element: RequestBase) {
        // Debounce: send the queued requests shortly after the last one was added
        debounceHandler?.removeCallbacksAndMessages(null)
        val handler = Handler(Looper.getMainLooper())
        debounceHandler = handler
        val action = Runnable { sendPending() }
        handler.postDelayed(action, 250L)
    }

    override fun onItemRemoved(collection: ContainerCollection<RequestBase>, element: RequestBase) {}

    /**
     * Sends queued requests without removing them from model.requests. They stay queued until
     * deliverResponse moves them to pendingRequests.
     */
    fun sendPending() {
        if (this.pending) return

        val requests = model.requests
        // An empty queue sends nothing and leaves pending false.
        if (requests.isEmpty()) return

        // A flush is happening now, so any scheduled flush is dropped.
        debounceHandler?.removeCallbacksAndMessages(null)
        debounceHandler = null

        pending = true

        // File transfers are not batched; they go out one at a time
        val validRequests = ArrayList<RequestBase>()
        // Transfers with a local or cache file are skipped here and wait in the queue. For
        // example, the queue [fileA, userRequest] sends only userRequest, and fileA goes out on
        // the sendPending that follows its response.
        for (req in requests) {
            if (req is RequestFile) {
                if (req.localFile != null || req.cacheFile != null) {
                    continue
                }
            }
            validRequests.add(req)
        }

        // When every queued request is a transfer, the first one is sent alone. For example, the
        // queue [fileA, fileB] sends only fileA.
        if (validRequests.isEmpty()) {
            validRequests.add(requests.first())
        }

        // A single request is sent as it is, so a lone RequestFile can reach the transfer branches
        // below. Two or more requests are wrapped in a RequestList.
        val packageRequest: RequestBase = if (validRequests.size == 1) validRequests[0] else RequestList(validRequests)

        // The metadata goes on the outer message only. put takes the value first and the key
        // second.
        packageRequest.put(2, "AppId")
        packageRequest.put(appVersion, "ApplicationBuild")
        packageRequest.put(2, "DeviceType")
        packageRequest.put(deviceIdentifier, "DeviceIdentifier")
        packageRequest.put(context.resources.getString(R.string.language_code), "LanguageCode")

        // A UserId or ProjectId already on the request is kept. Otherwise the current model user
        // or project id is used.
        val userId = packageRequest.getInt("UserId")

        packageRequest.put(if (userId != null) userId else model.user.id, "UserId")

        val projectId = packageRequest.getInt("ProjectId")
        packageRequest.put(if (projectId != null) projectId else model.project.id, "ProjectId")

        // Type names are set before wrapping, so the encoded JSON carries them for the whole
        // request tree.
        assignRequestNames(packageRequest)

        val encoded = RequestSerializer.wrap(packageRequest)

        val jsonText = serializer.encoder.format(encoded)

        // The JSON is logged only at debug level 1.
        if (AppUtils.debugLevel == 1) Log.d("DEBUG", jsonText)

        // localFile is checked first and starts a download. cacheFile starts an upload. Every
        // other message, including each batch, uses DownloadResponseContinuation.
        if (packageRequest is RequestFile) {
            if (packageRequest.localFile != null) {
                GlobalScope.launch(Dispatchers.IO) {
                    DownloadFileContinuation(this, packageRequest, jsonText, this@InterfaceHandler).run()
                }
                return
            }

            if (packageRequest.cacheFile != null) {
                GlobalScope.launch(Dispatchers.IO) {
                    UploadFileContinuation(this, packageRequest, jsonText, this@InterfaceHandler).run()
                }
                return
            }
        }

        GlobalScope.launch(Dispatchers.IO) {
            DownloadResponseContinuation(this, jsonText, this@InterfaceHandler, packageRequest).run()
        }
    }

    /**
     * This is the delegate method of the serializer registered in init. It returns an empty
     * message object for a known type name and null for any other name.
     */
    override fun createResponse(type: String?): FTMessage? {
        when (type) {
            "ResponseProjectPackage" -> return RequestContent.ResponseContent()
            "ResponseEvent" -> return RequestSessions.ResponseSession()
            "ResponseLikes" -> return RequestLikes.ResponseLikes()
            "ResponseUsers" -> return RequestAttendees.ResponseAttendees()
            "ResponseEvents" -> return RequestSessions.ResponseSessions()
            "ResponseQuestion" -> return RequestUser.ResponseQuestion()
            "ResponseProject" -> return RequestUser.ResponseProject()
            "ResponseQuestionAnswer" -> return RequestUser.ResponseQuestionAnswer()
            "ResponsePictures" -> return RequestPictures.ResponsePictures()
            "ResponseContacts" -> return RequestContacts.ResponseContacts()
            "ResponseMessages" -> return RequestMessages.ResponseMessages()
            "ResponseMetadata" -> return RequestUser.ResponseMetadata()
            "RequestChatbotSession" -> return RequestChatbot.ResponseChatbotSession()
            "ResponseChatbot" -> return RequestChatbot.ResponseChatbot()
            "ResponseMessage" -> return RequestMessages.ResponseMessage()
            "ResponseLike" -> return RequestLikes.ResponseLike()
            "ResponseList" -> return RequestList.ResponseList()
            "ResponseUser" -> return RequestUser.ResponseUser()
            "FTResponse" -> return FTResponse()
            "ResponseResource" -> return FTResponseResource()
            else -> return null
        }
    }

    /**
     * Stores its parts under "Requests". deliverResponse reads that list back to split the reply.
     */
    class RequestList(requests: ArrayList<RequestBase>) : RequestBase() {
        init {
            put(requests, "Requests")
        }

        /**
         * Reply type for a batch. Its "Responses" list is matched to the parts by position.
         */
        class ResponseList : FTResponse()
    }

    /**
     * The response must be non-null, because the !! throws otherwise.
     */
    fun deliverResponse(request: RequestBase, response: FTResponse?) = deliverResponse(this, request, response!!)

    companion object {
        @JvmStatic
        fun deliverResponse(manager: InterfaceHandler, request: RequestBase, response: FTResponse) {
            val requests = ArrayList<RequestBase>()

            // A batched request carries its parts, and the reply their responses in the same order
            if (request is RequestList) {
                val childRequests = (request.get("Requests") as? List<*>)!!
                for (child in childRequests) {
                    requests.add(child as RequestBase)
                }
            } else {
                requests.add(request)
            }

            for (i in requests.indices) {
                val req = requests[i]

                // A reply that is not a ResponseList is given to every part as it is, for example
                // a single error FTResponse.
                val resp: FTResponse = if (response is RequestList.ResponseList) {
                    val childResponses = (response.get("Responses") as? List<*>)!!
                    childResponses[i] as FTResponse
                } else {
                    response
                }

                req.response = resp

                // A part response with no error of its own takes the outer reply's error, so a
                // failure of the whole batch reaches each part.
                if (resp.getError() == null) resp.setError(response.getError())

                val model = manager.model
                // Only requests still queued are moved to pendingRequests. A request already
                // removed still gets its response.
                if (model.requests.contains(req)) {
                    model.requests.remove(req)
                    model.pendingRequests.add(req)
                }
            }

            // Clearing the flag before calling sendPending lets requests that arrived during the
            // round trip go out, as do transfers skipped earlier.
            manager.pending = false
            manager.sendPending()
        }

        @JvmStatic
        fun assignRequestNames(request: FTMessage) {
            if (request is RequestUser) {
                if (request.user() != null) {
                    request.setType("RequestUserUpdate")
                }
            } else if (request is RequestContent) {
                request.setType("RequestProjectPackage")
            } else if (request is RequestAttendees) {
                request.setType("RequestUsers")
            } else if (request is RequestSessions) {
                // A RequestSessions holding one ResponseSession under "Event" asks for a single
                // event. Otherwise it asks for the list.
                if (request.get("Event") is RequestSessions.ResponseSession) {
                    request.setType("RequestEvent")
                } else {
                    request.setType("RequestEvents")
                }
            } else if (request is RequestSessions.ResponseSession) {
                request.setType("ResponseEvent")
                request.put("ContainerSession", "Class")
            } else if (request is RequestLikes) {
                if (request.get("Like") is RequestLikes.ResponseLike) {
                    request.setType("RequestLike")
                }
            } else if (request is RequestLikes.ResponseLike) {
                request.put("ContainerMessage", "Class")
            } else if (request is RequestMessages) {
                if (request.message != null) {
                    request.setType("RequestMessage")
                }
            } else if (request is RequestFile) {
                // This follows the branch choice in sendPending: a cacheFile means upload.
                if (request.cacheFile != null) {
                    request.setType("RequestResourceUpload")
                } else {
                    request.setType("RequestResource")
                }
            } else if (request is RequestContacts) {
                if (request.get("Contacts") is List<*>) {
                    request.setType("RequestContact")
                }
            } else if (request is RequestContacts.ResponseContact) {
                request.setType("RequestContactContact")
            } else if (request is RequestChatbot) {
                val sessions = request.get("Sessions")
                // The type becomes an update when the message carries a Sessions list or an
                // Answers map.
                if (sessions is List<*> || request.get("Answers") is Map<*, *>) {
                    request.setType("RequestChatbotUpdate")
                }
            } else if (request is RequestChatbot.ResponseChatbotSession) {
                request.setType("RequestChatbotSession")
            } else if (request is RequestChatbot.ResponseChatbotAnswer) {
                request.setType("RequestChatbotAnswer")
            } else if (request is RequestTracking) {
                request.setType("RequestAction")
            }

            // This pass also reaches the parts of a RequestList through its "Requests" list.
            // Messages nested deeper than one list inside a map value, such as a list of lists,
            // are not visited.
            val attr = request.attributes

            // Nested messages, directly or inside lists and maps, get their names too
            for (entry in attr.entries) {
                val value = entry.value

                if (value is FTMessage) {
                    assignRequestNames(value)
                } else if (value is List<*>) {
                    for (obj in value) {
                        if (obj is FTMessage) {
                            assignRequestNames(obj)
                        }
                    }
                } else if (value is Map<*, *>) {
                    for (objOrList in value.values) {
                        if (objOrList is FTMessage) {
                            assignRequestNames(objOrList)
                        } else if (objOrList is List<*>) {
                            for (obj in objOrList) {
                                if (obj is FTMessage) {
                                    assignRequestNames(obj)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
