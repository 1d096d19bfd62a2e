/*
 * Turns a camera JPEG into a photo composited under the photobooth's selected overlay image, saves
 * it as a JPEG in the shares directory and hands the file to the container header's dispatch. The
 * captured bitmap is rotated, flipped for the front camera, scaled to a common width and
 * centre-cropped to the overlay's height before drawing, and each intermediate photo bitmap is
 * recycled once replaced. A failed write passes null instead of the file.
 */
package app.agenda

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.Camera
import app.collections.AppUtils
import app.imaging.BitmapLoader
import app.widget.Size2
import com.alsator.template.valueObjects.ContainerPhotobooth
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ceil

class PhotoboothPictureCallback(val photoboothView: PhotoboothView) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        if (data == null) {
            return
        }

        // Target width is the view width capped at 1000 px; both bitmaps are decoded at it and
        // later scaled to it.
        val size: Int = if (1000 > photoboothView.bounds.width) photoboothView.bounds.width else 1000
        var capturedImage: Bitmap = BitmapLoader.decode(photoboothView.context, Size2(size, size), null, data) ?: return

        val container: ContainerPhotobooth = photoboothView.photoboothContainer
        // Returns without output if the selected index has no image or the overlay cannot be
        // loaded.
        var backgroundImage: Bitmap = photoboothView.loadBitmap(container.images.getOrNull(photoboothView.selectedImageIndex) ?: return, Size2(size, size)) ?: return

        if (photoboothView.displayOrientation != 0) {
            val matrix: Matrix = Matrix()
            // Rotation is about the image centre; createBitmap sizes the result to the rotated
            // bounds, so width and height swap for 90 or 270 degrees.
            matrix.setRotate(photoboothView.displayOrientation.toFloat(), capturedImage.width / 2.0f, capturedImage.height / 2.0f)

            val rotatedImage: Bitmap = Bitmap.createBitmap(capturedImage, 0, 0, capturedImage.width, capturedImage.height, matrix, true)
            capturedImage.recycle()

            capturedImage = rotatedImage
        }

        if (photoboothView.selectedFacing != null && photoboothView.selectedFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            val matrix: Matrix = Matrix()
            // Negates y around the centre, flipping the image top to bottom in its current
            // orientation.
            matrix.postScale(1.0f, -1.0f, capturedImage.width / 2.0f, capturedImage.height / 2.0f)

            val mirroredImage: Bitmap = Bitmap.createBitmap(capturedImage, 0, 0, capturedImage.width, capturedImage.height, matrix, true)
            capturedImage.recycle()

            capturedImage = mirroredImage
        }

        if (backgroundImage.getWidth() != size) {
            // Keeps the aspect ratio: an 800×600 overlay with size 1000 scales by 1.25 to
            // 1000×750.
            val scale: Float = size.toFloat() / backgroundImage.getWidth()
            backgroundImage = Bitmap.createScaledBitmap(backgroundImage, ceil(backgroundImage.getWidth() * scale).toInt(), ceil(backgroundImage.getHeight() * scale).toInt(), true)
        }

        if (capturedImage.width != size) {
            val scale: Float = size.toFloat() / capturedImage.width
            val scaledImage: Bitmap = Bitmap.createScaledBitmap(capturedImage, ceil(capturedImage.width * scale).toInt(), ceil(capturedImage.height * scale).toInt(), true)
            capturedImage.recycle()
            capturedImage = scaledImage
        }

        // Crop the photo vertically around its center to the overlay's height
        if (capturedImage.height > backgroundImage.height) {
            // Starts at half the excess: a 1000×1333 photo against a 750 overlay keeps rows 291 to
            // 1041.
            val croppedImage: Bitmap = Bitmap.createBitmap(capturedImage, 0, (capturedImage.height - backgroundImage.height) / 2, capturedImage.width, backgroundImage.height)
            capturedImage.recycle()

            capturedImage = croppedImage
        }

        // The canvas takes the photo's size, so any part of the overlay below a shorter photo is
        // clipped.
        val mergedImage: Bitmap = Bitmap.createBitmap(capturedImage.width, capturedImage.height, capturedImage.config!!)
        val canvas: Canvas = Canvas(mergedImage)
        canvas.drawBitmap(capturedImage, Matrix(), null)
        // Drawn last at the origin so the overlay lies on top of the photo.
        canvas.drawBitmap(backgroundImage, 0.0f, 0.0f, Paint(Paint.FILTER_BITMAP_FLAG))

        capturedImage.recycle()
        backgroundImage.recycle()

        // Fixed name, so each capture overwrites the previous file.
        var file: File? = File(AppUtils.directoryShares, "photobooth.jpg")
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(file)
            mergedImage.compress(Bitmap.CompressFormat.JPEG, 100, out)
        } catch (e: Exception) {
            e.printStackTrace()

            // Null tells the dispatch below that saving failed.
            file = null
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        mergedImage.recycle()
        // Called on failure too, with null as the file.
        photoboothView.photoboothContainer.header?.dispatch(file, false)
    }
}
