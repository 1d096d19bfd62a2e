/*
 * Streams the client's reply into output; closeable is closed even when the copy or the flush
 * throws.
 */
package http

import java.io.Closeable
import java.io.OutputStream

/** Copies a reply's body into output, then flushes output and closes closeable. */
class HttpDownloadTask(private val client: HttpClient, private val output: OutputStream, private val closeable: Closeable) {
    fun call() {
        closeable.use {
            client.getInputStream().use { it.copyTo(output) }
            output.flush()
        }
    }
}
