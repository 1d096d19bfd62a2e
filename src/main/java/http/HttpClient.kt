/*
 * Sends one POST to serverUrl and reads its reply. Either addParameter collects form pairs that
 * getStatusCode joins and sends in one write, or beginMultipart opens a chunked body into which
 * addMultipartField and addFile write their parts at once, and getStatusCode closes that body.
 * beginMultipart must come before any field or file, since writer and the output stream exist only
 * after it, and parameters are sent only when it was never called. getStatusCode sends the request
 * once; getInputStream or getBody then read the reply.
 */
package http

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * One POST to the server: either a form of pre-encoded "name=value" pairs, or a multipart form
 * whose fields and file are written as they are added. The request runs when the status is first
 * read.
 */
class HttpClient {
    private val parameters = ArrayList<String>()
    /**
     * Opened when the client is built, so serverUrl must be set first; a null serverUrl makes URL
     * throw.
     */
    private val connection = URL(serverUrl).openConnection() as HttpURLConnection
    private var multipart: OutputStream? = null
    private val boundary = UUID.randomUUID().toString()
    /**
     * Counts the parts so that every part after the first is preceded by CRLF, which ends the
     * previous part's content.
     */
    private var parts = 0
    private var statusCode: Int? = null

    /** Writes into the multipart body, after addMultipartField. */
    lateinit var writer: Writer

    fun addParameter(parameter: String) {
        parameters.add(parameter)
    }

    @Throws(IOException::class)
    fun beginMultipart() {
        connection.requestMethod = "POST"
        connection.doOutput = true
        // A chunk length of 0 selects the default, so the body streams without its total length
        // being known.
        connection.setChunkedStreamingMode(0)
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        multipart = connection.outputStream
        writer = OutputStreamWriter(multipart, Charsets.UTF_8)
    }

    /** Starts a field; a null value is written by the caller through writer. */
    @Throws(IOException::class)
    fun addMultipartField(name: String, value: String?) {
        beginPart("Content-Disposition: form-data; name=\"$name\"")
        if (value != null) writer.write(value)
    }

    @Throws(IOException::class)
    fun addFile(name: String, file: File) {
        beginPart("Content-Disposition: form-data; name=\"$name\"; filename=\"${file.name}\"\r\nContent-Type: application/octet-stream")
        // Pushes the buffered headers out before the file's bytes go straight to the stream
        // beneath the writer; without it the headers would land after the file.
        writer.flush()
        file.inputStream().use { it.copyTo(multipart!!) }
    }

    private fun beginPart(headers: String) {
        writer.write((if (parts++ > 0) "\r\n" else "") + "--$boundary\r\n$headers\r\n\r\n")
    }

    @Throws(IOException::class)
    fun getStatusCode(): Int {
        // A second call returns the first code without writing the request again.
        statusCode?.let { return it }
        if (multipart != null) {
            writer.write("\r\n--$boundary--\r\n")
            writer.close()
        } else {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            // Pairs are joined exactly as given, so a=1 and b=2 send a=1&b=2; no encoding is
            // applied here.
            connection.outputStream.use { it.write(parameters.joinToString("&").toByteArray(Charsets.UTF_8)) }
        }
        return connection.responseCode.also { statusCode = it }
    }

    /** The reply's bytes, after getStatusCode. */
    fun getInputStream(): InputStream = connection.inputStream

    @Throws(IOException::class)
    fun getBody(): String = getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }

    class TransferException(cause: Exception) : IOException(cause)

    companion object {
        /** The server's address: the app sets it from its string resource server_url. */
        @JvmStatic
        var serverUrl: String? = null
    }
}
