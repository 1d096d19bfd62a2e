/*
 * Decodes bitmaps in two passes: the first reads only the bounds, and the second decodes with a
 * power-of-two sample size. It also prepares photos for upload by copying them into the shares
 * folder and rewriting rotated ones upright as JPEG. Every decode overload routes to the
 * four-argument decode, and load(file) chains the copy into loadOptimizedBitmap.
 */
package app.imaging

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import app.collections.AppUtils
import app.widget.Size2
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Decodes images near a requested size, and turns photos upright before they are scaled and sent.
 */
object BitmapLoader {

    /**
     * Decodes the file, or the bytes when no file is given, subsampled by the largest power of two
     * that keeps both sides at least as large as the size. A size of 0 decodes at full size.
     */
    fun decode(context: Context, size: Size2, file: File?, data: ByteArray?): Bitmap? {
        // The bounds pass only fills outWidth and outHeight; no pixels are allocated and the call
        // returns no bitmap.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (file != null) BitmapFactory.decodeFile(file.path, options)
        else if (data != null) BitmapFactory.decodeByteArray(data, 0, data.size, options)
        else return null
        var sampleSize = 1
        if (size.width > 0 && size.height > 0) {
            // For a 4000x3000 image at a 900x700 size, 2 gives 2000x1500 and 4 gives 1000x750. 8
            // would give 500x375, which is below the size, so 4 is used.
            while (options.outWidth / (sampleSize * 2) >= size.width && options.outHeight / (sampleSize * 2) >= size.height) {
                sampleSize *= 2
            }
        }
        // This flag must be cleared before the second pass, or that pass would again return no
        // bitmap.
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        // The data branch is reached only when file is null, and the bounds pass already returned
        // null when data was also null, so data is non-null here.
        return if (file != null) BitmapFactory.decodeFile(file.path, options)
        else BitmapFactory.decodeByteArray(data, 0, data!!.size, options)
    }

    /**
     * The argument order differs from the main decode; a null file gives null without decoding
     * anything.
     */
    fun decode(context: Context, file: File?, size: Size2): Bitmap? = if (file == null) null else decode(context, size, file, null)

    fun load(context: Context, file: File, size: Size2): Bitmap? = decode(context, size, file, null)

    fun loadBitmap(context: Context, file: File, size: Size2): Bitmap? = decode(context, size, file, null)

    /**
     * A photo whose EXIF orientation turns it is written upright into a copy beside it, which is
     * returned; otherwise, or when the copy cannot be written, the file itself.
     */
    fun loadOptimizedBitmap(file: File): File {
        try {
            // rotationDegrees reads the EXIF orientation as 0, 90, 180 or 270; 0, which also
            // covers a missing tag, keeps the file as it is.
            val degrees = ExifInterface(file.path).rotationDegrees
            if (degrees == 0) return file
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return file
            val matrix = Matrix().apply { setRotate(degrees.toFloat()) }
            // Filtering smooths the turned pixels; for 90 and 270 the width and height of the
            // result are swapped.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The upright copy sits beside the source as <name>_upright.jpg, and FileOutputStream
            // overwrites any earlier file of that name.
            val output = File(file.parentFile, file.nameWithoutExtension + "_upright.jpg")
            // compress writes no EXIF orientation, so the copy is not turned a second time when it
            // is read again.
            FileOutputStream(output).use { rotated.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            return output
        } catch (e: Exception) {
            // Any failure, from reading EXIF to writing the copy, falls back to the untouched
            // file.
            return file
        }
    }

    /**
     * A picked photo as the app's own copy in the shares folder, upright: the upload moves or
     * deletes the file it is handed, and the picked file stays where it was.
     */
    fun load(file: File): File {
        // A random UUID name keeps repeated picks of one file apart; copyTo throws if the target
        // already exists.
        val copy = file.copyTo(File(AppUtils.directoryShares, UUID.randomUUID().toString() + "." + file.extension))
        // When an upright copy was made, the unrotated copy is deleted, so one file per pick stays
        // in the shares folder.
        return loadOptimizedBitmap(copy).also { if (it != copy) copy.delete() }
    }
}
