// Stand-in for the PDF viewer library that the app was built with (not available to this build):
// the same calls, drawn with PDFBox as one image per page in a vertical scroll.
package app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.pdf.source.FileSource
import java.io.File
import org.apache.pdfbox.rendering.PDFRenderer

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
         * Replaces any earlier document with the pages of the source file. A file that is not a
         * PDF shows no pages.
         */
        fun load() {
            pause()
            document = source.file

            val pdf = try {
                org.apache.pdfbox.Loader.loadPDF(source.file)
            } catch (e: Exception) {
                return
            }

            pdf.use {
                val renderer = PDFRenderer(it)
                for (index in 0 until it.numberOfPages) {
                    val pageWidth = it.getPage(index).cropBox.width
                    val scale = if (fitToWidth && width > 0) width / pageWidth else resources.displayMetrics.density
                    val image = renderer.renderImage(index, scale)
                    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                    val bitmap = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)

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
