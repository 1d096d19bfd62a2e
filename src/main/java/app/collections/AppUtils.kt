/*
 * Holds the app's folder locations, log flag and file helpers in one object. The four folders are
 * lateinit, so each must be assigned before first use or reading it throws.
 */
package app.collections

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream

/**
 * The app's folders, its log flag, null-safe comparison and file helpers.
 */
object AppUtils {
    lateinit var directoryContent: File
    lateinit var directoryProjects: File
    lateinit var directoryFiles: File
    lateinit var directoryShares: File

    /** 1 logs requests and replies. */
    var debugLevel = 0

    /** Nulls sort first. */
    fun <T : Comparable<T>> compare(a: T?, b: T?): Int = compareValues(a, b)

    /**
     * Copies with overwrite and gives false instead of throwing, for example for a missing source
     * or an unwritable target.
     */
    fun copyFile(source: File, target: File): Boolean {
        // A file shared from the shares folder is already in place: copying it onto itself would delete it.
        if (source.canonicalFile == target.canonicalFile) return source.exists()
        return try {
            source.copyTo(target, true)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Extracts every entry of the zip into the folder. */
    fun extractZip(context: Context, zip: File, directory: File) {
        // Entries are handled in stream order; a file entry creates its parent folders first,
        // since the zip need not list a folder before its files.
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                val target = File(directory, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    // The inner use closes each written file, while the outer use closes the zip
                    // stream after the last entry.
                    target.outputStream().use { input.copyTo(it) }
                }
                entry = input.nextEntry
            }
        }
    }
}
