/*
 * Downloads a file over HTTP into a side file named after the local path plus ".download", then
 * moves it over the local file and reports the outcome to the handler. run() performs the blocking
 * transfer on the calling thread and builds an FTResponse with status 0 on success or 1 otherwise.
 * It then launches a coroutine on Dispatchers.Main that hands the file and response to
 * handler.deliverResponse through the nested result class. The local file is only replaced after a
 * completed transfer, so a failed download leaves any earlier copy in place.
 */
package app.handlers

import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.RequestFile
import ftcore.FTResponse
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import http.HttpClient
import http.HttpDownloadTask

class DownloadFileContinuation(
    // Arguments
    private val scope: CoroutineScope,
    private val file: RequestFile,
    private val requestJson: String,
    private val handler: InterfaceHandler,
){
    fun run(){
        // The null check sits outside the try, so a missing localFile throws here and no response
        // is posted at all.
        val localFile = file.localFile!!
        // A partial transfer lands in a sibling path rather than the real file; for example,
        // /x/a.pdf is downloaded into /x/a.pdf.download.
        val downloadFile = File("${localFile.path}.download")
        // Set only once task.call() returns without throwing; the rename below depends on it.
        var downloaded = false

        try {
            if (downloadFile.parentFile != null) {
                if (downloadFile.parentFile!!.exists() == false) {
                    downloadFile.parentFile!!.mkdirs()
                }
            }

            val httpClient = HttpClient()
            httpClient.addParameter("Request=" + URLEncoder.encode(requestJson, "UTF-8"))

            val statusCode = httpClient.getStatusCode()
            // Any status other than 200 skips the transfer and leaves downloaded false, which
            // gives status 1.
            if (statusCode == 200) {

                var outputStream = try {
                    BufferedOutputStream(FileOutputStream(downloadFile), 8192)
                } catch (e: FileNotFoundException) {
                    // Wrapping the exception sends it to the outer catch like any other transfer
                    // error.
                    throw HttpClient.TransferException(e)
                }

                val task = HttpDownloadTask(httpClient, outputStream, outputStream)
                task.call()
                downloaded = true
            }
        } catch (ex: Exception) {
            // Every exception ends here, and the code goes on to build a failure response.
            ex.printStackTrace()
        }

        // Build the response.
        val response = FTResponse()
        // Only a side file written by this transfer counts; one left by an earlier attempt does not.
        if (downloaded && downloadFile.exists()) {
            // The old file is deleted first so that the rename can take its place.
            if (file.localFile!!.exists()) {
                file.localFile!!.delete()
            }
            downloadFile.renameTo(file.localFile!!)

            // Request successful.
            response.setStatus(0)
        } else {
            response.setStatus(1)
        }

        // Post the result to the main thread.
        scope.launch(context = Dispatchers.Main) {
            DownloadFileResultContinuation(handler, file, response).run()
        }
    }

    private class DownloadFileResultContinuation(
        // Arguments
        private val handler: InterfaceHandler,
        private val file: RequestFile,
        private val response: FTResponse,
    ) {
        fun run(){
            handler.deliverResponse(file, response)
        }
    }
}
