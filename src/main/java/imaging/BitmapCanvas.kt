/*
 * Allocates a width by height ARGB_8888 bitmap once; canvas and fill draw into it, and bitmap
 * returns that same object.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * An ARGB bitmap with a canvas that draws into it.
 */
class BitmapCanvas(width: Int, height: Int) {
    private val pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    val bitmap: Bitmap? get() = pixels

    val canvas = Canvas(pixels)

    fun fill(color: Int) {
        canvas.drawColor(color)
    }
}
