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
import app.json.JsonFormatter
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
import ftcore.CollectionListener
import ftcore.FTMessage
import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource
import http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InterfaceHandler(viewModel: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource) : ContentController(viewModel, database, context, dataSource), CollectionListener<RequestBase>, RequestSerializer.Delegate {

    var pending = false
    var debounceHandler: Handler? = null
    val serializer: RequestSerializer = RequestSerializer()
    val deviceIdentifier: String
    val appVersion: String

    init {
        val prefs = appContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
        var deviceId = prefs.getString("IdentifierDevice", null)
        // The identifier is generated once and stored, so it stays the same across launches while
        // the preferences survive.
        if (deviceId == null) {
            deviceId = ContentController.newUuid()
            appContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("IdentifierDevice", deviceId)
                .apply()
        }
        this.deviceIdentifier = deviceId

        // API 33 and later require the PackageInfoFlags overload; older versions take int flags.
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
        HttpClient.serverUrl = appContext().getString(R.string.server_url)
    }

    override fun unregister() {
        val listeners = model.requests.listeners
        if (listeners.contains(this)) {
            listeners.remove(this)
        }
        super.unregister()
    }

    override fun register() {
        super.register()

        // The contains checks keep the listener from being added twice, which would make every
        // addition schedule twice.
        val listeners = model.requests.listeners
        if (!listeners.contains(this)) {
            listeners.add(this)
        }

        // Flushes requests queued while this handler was unregistered.
        sendPending()
    }

    /**
     * Each addition cancels the previous delayed send. Only the send 250 ms after the last
     * addition runs, so a burst of requests goes out as one batch.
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
     * At most one request or batch is in flight. The flag is cleared only in deliverResponse,
     * which then calls this again to send whatever queued up meanwhile.
     */
    fun sendPending() {
        if (this.pending) return

        val requests = model.requests
        if (requests.isEmpty()) return

        // A send is starting now, so any debounced call still scheduled is dropped. An early
        // return above leaves it scheduled, but that call just returns too.
        debounceHandler?.removeCallbacksAndMessages(null)
        debounceHandler = null

        pending = true

        // File transfers are not batched; they go out one at a time
        val validRequests = ArrayList<RequestBase>()
        // File requests with a localFile or cacheFile stay out of the batch. Other requests,
        // including file requests with neither set, are batched.
        for (req in requests) {
            if (req as? RequestFile != null) {
                if (req.localFile != null || req.cacheFile != null) {
                    continue
                }
            }
            validRequests.add(req)
        }

        // When every queued request is a file transfer, the first one goes out alone. The rest
        // wait for later rounds.
        if (validRequests.isEmpty()) {
            validRequests.add(requests.first())
        }

        // A single request is sent unwrapped, so the common fields below go on it directly. Two or
        // more are wrapped in a RequestList.
        val packageRequest: RequestBase = if (validRequests.size == 1) validRequests[0] else RequestList(validRequests)

        // put takes the value first and the key second.
        packageRequest.put(2, "AppId")
        packageRequest.put(appVersion, "ApplicationBuild")
        packageRequest.put(2, "DeviceType")
        packageRequest.put(deviceIdentifier, "DeviceIdentifier")
        packageRequest.put(context.resources.getString(R.string.language_code), "LanguageCode")

        // A UserId or ProjectId already on the request is kept; the model's value only fills a
        // missing one.
        val pId = packageRequest.getInt("UserId")

        packageRequest.put(if (pId != null) pId else model.user.id, "UserId")

        val pProjectId = packageRequest.getInt("ProjectId")
        packageRequest.put(if (pProjectId != null) pProjectId else model.project.id, "ProjectId")

        // Type names must be set before serializing because they end up in the JSON.
        assignRequestNames(packageRequest)

        val rs = RequestSerializer.wrap(packageRequest)

        val jsonText = (this.serializer.encoder as JsonFormatter).format(rs)

        if (AppUtils.debugLevel == 1) Log.d("DEBUG", jsonText)

        // Only a lone request can be a RequestFile here, since a batch is always a RequestList.
        // localFile is checked first, so a download wins when both files are set.
        if (packageRequest as? RequestFile != null) {
            val request = packageRequest as? RequestFile?

            if (packageRequest.localFile != null) {
                GlobalScope.launch(Dispatchers.IO) {
                    DownloadFileContinuation(this, request!!, jsonText, this@InterfaceHandler).run()
                }
                return
            }

            if (request!!.cacheFile != null) {
                GlobalScope.launch(Dispatchers.IO) {
                    UploadFileContinuation(this, request!!, jsonText, this@InterfaceHandler).run()
                }
                return
            }
        }

        GlobalScope.launch(Dispatchers.IO) {
            DownloadResponseContinuation(this, jsonText, this@InterfaceHandler, packageRequest).run()
        }
    }

    /**
     * Maps a reply's type name to the message class it is decoded into. An unknown name yields
     * null.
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
     * Child requests are stored under "Requests". deliverResponse reads them back from there in
     * the same order.
     */
    class RequestList(requests: ArrayList<RequestBase>) : RequestBase() {
        init {
            put(requests, "Requests")
        }

        class ResponseList : FTResponse()
    }

    fun deliverResponse(request: RequestBase, response: FTResponse?) = deliverResponse(this, request, response!!)

    companion object {
        @JvmStatic
        fun deliverResponse(manager: InterfaceHandler, request: RequestBase, response: FTResponse) {
            val requests = ArrayList<RequestBase>()

            // A batched request carries its parts, and the reply their responses in the same order
            if (request as? RequestList != null) {
                val req = request as RequestList
                val childRequests = (req.get("Requests") as? List<*>)!!
                for (child in childRequests) {
                    requests.add(child as RequestBase)
                }
            } else {
                requests.add(request)
            }

            for (i in requests.indices) {
                val req = requests[i]

                // Responses are matched to requests by index, so the reply's "Responses" list
                // needs at least as many entries as the batch.
                val resp: FTResponse = if (response as? RequestList.ResponseList != null) {
                    val childResponses = (response.get("Responses") as? List<*>)!!
                    childResponses[i] as FTResponse
                } else {
                    response
                }

                req.response = resp

                // A child response with no error of its own takes the outer reply's error. When
                // resp is the outer reply, this changes nothing.
                if (resp.getError() == null) resp.setError(response.getError())

                val model = manager.model
                // Only requests still queued are moved to pendingRequests, so a request is never
                // moved twice.
                if (model.requests.contains(req)) {
                    model.requests.remove(req)
                    (model.pendingRequests as ContainerCollection<RequestBase?>).add(req)
                }
            }

            // Clearing the flag before calling sendPending lets the next batch go out immediately.
            manager.pending = false
            manager.sendPending()
        }

        @JvmStatic
        fun assignRequestNames(request: FTMessage) {
            if (request as? RequestUser != null) {
                val requestUser = request as RequestUser
                if (requestUser.user() != null) {
                    requestUser.setType("RequestUserUpdate")
                }
            } else if (request as? RequestContent != null) {
                request.setType("RequestProjectPackage")
            } else if (request as? RequestAttendees != null) {
                request.setType("RequestUsers")
            } else if (request as? RequestSessions != null) {
                val sessions = request as RequestSessions
                if (sessions.get("Event") as? RequestSessions.ResponseSession != null) {
                    sessions.setType("RequestEvent")
                } else {
                    sessions.setType("RequestEvents")
                }
            } else if (request as? RequestSessions.ResponseSession != null) {
                request.setType("ResponseEvent")
                // Stores "ContainerSession" under the key "Class".
                request.put("ContainerSession", "Class")
            } else if (request as? RequestLikes != null) {
                val likes = request as RequestLikes
                if (likes.get("Like") as? RequestLikes.ResponseLike != null) {
                    likes.setType("RequestLike")
                }
            } else if (request as? RequestLikes.ResponseLike != null) {
                request.put("ContainerMessage", "Class")
            } else if (request as? RequestMessages != null) {
                val messages = request as RequestMessages
                if (messages.message != null) {
                    messages.setType("RequestMessage")
                }
            } else if (request as? RequestFile != null) {
                val requestFile = request as RequestFile
                if (requestFile.cacheFile != null) {
                    requestFile.setType("RequestResourceUpload")
                } else {
                    requestFile.setType("RequestResource")
                }
            } else if (request as? RequestContacts != null) {
                val contacts = request as RequestContacts
                if (contacts.get("Contacts") as? List<*> != null) {
                    contacts.setType("RequestContact")
                }
            } else if (request as? RequestContacts.ResponseContact != null) {
                request.setType("RequestContactContact")
            } else if (request as? RequestChatbot != null) {
                val chatbot = request as RequestChatbot
                val sessions = chatbot.get("Sessions")
                if (sessions as? List<*> != null || chatbot.get("Answers") as? Map<*, *> != null) {
                    chatbot.setType("RequestChatbotUpdate")
                }
            } else if (request as? RequestChatbot.ResponseChatbotSession != null) {
                request.setType("RequestChatbotSession")
            } else if (request as? RequestChatbot.ResponseChatbotAnswer != null) {
                request.setType("RequestChatbotAnswer")
            } else if (request as? RequestTracking != null) {
                request.setType("RequestAction")
            }

            val attr = request.attributes
            if (attr == null) return

            // Nested messages, directly or inside lists and maps, get their names too
            for (entry in attr.entries) {
                val value = entry.value

                if (value as? FTMessage != null) {
                    val message = value as FTMessage
                    assignRequestNames(message)
                } else if (value as? List<*> != null) {
                    val list = value as List<Any>
                    for (obj in list) {
                        if (obj as? FTMessage != null) {
                            assignRequestNames(obj)
                        }
                    }
                } else if (value as? Map<*, *> != null) {
                    val map = value as Map<*, Any>

                    for (objOrList in map.values) {
                        if (objOrList as? FTMessage != null) {
                            assignRequestNames(objOrList)
                        } else if (objOrList as? List<*> != null) {
                            val list = objOrList as List<Any>
                            for (obj in list) {
                                if (obj as? FTMessage != null) {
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
