package app.handlers

import android.util.Log
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.RequestFile
import ftcore.FTResponse
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.collections.AppUtils
import http.HttpClient

class UploadFileContinuation(
    // Arguments
    private val scope: CoroutineScope,
    private val file: RequestFile,
    private val requestJson: String,
    private val handler: InterfaceHandler,
) {
    fun run() {
        // Get the data.
        var responseBody: String? = null
        try {
            val httpClient = HttpClient()

            // Only IOExceptions from starting the form and writing the field are wrapped here. The
            // outer catch treats every exception alike, so any failure ends as status 1.
            try {
                // Start a multipart request.
                httpClient.beginMultipart()

                // Add the 'Request' field and write its value.
                httpClient.addMultipartField("Request", null)
                // The request JSON is written raw as the 'Request' value, with no URL encoding.
                httpClient.writer.write(requestJson)
            } catch (ex: IOException) {
                throw HttpClient.TransferException(ex)
            }

            // Add the file to the multipart form.
            httpClient.addFile(file.cacheFile!!.name, file.cacheFile!!)

            // Execute the request and get a status code.
            val statusCode: Int = httpClient.getStatusCode()
            if (statusCode == 200) {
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
        // A parsed response with no status is passed on unchanged, with no default of 0.
        if (response == null) {
            // Request failed.
            response = FTResponse()
            response.setStatus(1)
        }

        // Post the result to the main thread.
        scope.launch(context = Dispatchers.Main) {
            UploadFileResultContinuation(handler, file, response).run()
        }
    }

    private class UploadFileResultContinuation(
        // Arguments
        private val handler: InterfaceHandler,
        private val file: RequestFile,
        private val response: FTResponse?,
    ) {
        fun run(){
            handler.deliverResponse(file, response)
        }
    }
}
