/*
 * Sends a JSON request over HTTP and turns the reply into an FTResponse for the handler. run()
 * blocks on the calling thread, keeps the body only for status 200, parses it with the handler's
 * serializer and then normalizes the status. A missing or unparseable reply becomes a fresh
 * response with status 1, and a parsed reply without a status is marked 0. The result goes to
 * handler.deliverResponse, with the original request, inside a coroutine launched on
 * Dispatchers.Main.
 */
package app.handlers

import android.util.Log
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.RequestBase
import ftcore.FTResponse
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.collections.AppUtils
import http.HttpClient

class DownloadResponseContinuation(
    // Arguments
    private val scope: CoroutineScope,
    private val requestJson: String,
    private val handler: InterfaceHandler,
    private val request: RequestBase,
){
    fun run() {
        // Get the data.
        var responseBody: String? = null
        try {
            val httpClient = HttpClient()
            httpClient.addParameter("Request=" + URLEncoder.encode(requestJson, "UTF-8"))
            val statusCode = httpClient.getStatusCode()
            if (statusCode == 200) {
                // On any other status, or on an exception, the body stays null, which leads to the
                // failure response below.
                responseBody = httpClient.getBody()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        var response: FTResponse? = null
        if (responseBody != null) {
            // Log.
            if (AppUtils.debugLevel == 1) Log.d("Response", responseBody)

            // Parse the response.
            response = handler.serializer.createResponse(responseBody) as? FTResponse
        }
        // This also covers a body that the serializer turns into something other than FTResponse,
        // because the as? cast then yields null.
        if (response == null) {
            // Request failed.
            response = FTResponse()
            response.setStatus(1)
        } else if (response.getStatus() == null) {
            // Request successful.
            response.setStatus(0)
        }

        // Post the result to the main thread.
        scope.launch(context = Dispatchers.Main) {
            DownloadResponseResultContinuation(handler, request, response).run()
        }
    }

    private class DownloadResponseResultContinuation(
        // Arguments
        private val handler: InterfaceHandler,
        private val request: RequestBase,
        private val response: FTResponse?,
    ) {
        fun run() {
            handler.deliverResponse(request, response)
        }
    }
}
