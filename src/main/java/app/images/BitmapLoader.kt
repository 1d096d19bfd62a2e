package app.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.widget.Size2
import java.io.File

/** Loads images from files. */
object BitmapLoader {
    /** The file to read the image from. */
    fun loadOptimizedBitmap(file: File): File = file

    /** Decodes the image, subsampled by powers of two while it stays at least the given size. */
    fun load(context: Context, file: File, size: Size2): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= size.width && bounds.outHeight / (sample * 2) >= size.height) sample *= 2
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
