// Stand-in for the PDF viewer library that the app was built with (not available to this build):
// the same calls, drawn with the platform's PdfRenderer as one image per page in a vertical
// scroll.
package app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.pdf.source.FileSource
import java.io.File

class PdfView(context: Context) : ScrollView(context) {
    /**
     * Pages are drawn as wide as the view; otherwise at their own size.
     */
    var fitToWidth = false

    private val pages = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The file of the document last loaded, and how many of its pages are shown.
     */
    var document: File? = null
        private set
    val pageCount: Int get() = pages.childCount

    init {
        addView(pages)
    }

    /**
     * Drops the page images; a new load shows the document again.
     */
    fun pause() {
        pages.removeAllViews()
    }

    inner class Loader(private val source: FileSource) {
        /**
         * Gap between two pages, in pixels.
         */
        var pageSpacing = 0

        /**
         * Replaces any earlier document with the pages of the source file. A file the platform
         * cannot open (or a platform without a PDF renderer) shows no pages.
         */
        fun load() {
            pause()
            document = source.file

            val renderer = try {
                PdfRenderer(ParcelFileDescriptor.open(source.file, ParcelFileDescriptor.MODE_READ_ONLY))
            } catch (e: Throwable) {
                return
            }

            renderer.use {
                for (index in 0 until it.pageCount) {
                    it.openPage(index).use { page ->
                        val scale = if (fitToWidth && width > 0) width.toFloat() / page.width else resources.displayMetrics.density
                        val bitmap = Bitmap.createBitmap((page.width * scale).toInt(), (page.height * scale).toInt(), Bitmap.Config.ARGB_8888)

                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                        val params = LinearLayout.LayoutParams(
                            if (fitToWidth) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)

                        if (index > 0) params.topMargin = pageSpacing

                        pages.addView(ImageView(context).apply {
                            adjustViewBounds = true
                            setImageBitmap(bitmap)
                        }, params)
                    }
                }
            }
        }
    }
}
