/*
 * Shows the file of a ContainerPdf in a width-fitted PdfView that fills the scroll bounds. Showing
 * or resuming calls `loadPdf`, which detaches from the file and dispatches its hide command. If
 * visible, it then enqueues the file and listens for changes, and loads it only once it exists
 * locally. A "state" change on the file runs `loadPdf` again. `setData` must run before any of
 * these.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import app.pdf.PdfView
import app.pdf.source.FileSource
import app.model.Container
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.FrameParams
import com.alsator.template.valueObjects.ContainerPdf
import java.beans.PropertyChangeEvent

@SuppressLint("ViewConstructor")
class PdfPage(container: Container, frame: FrameParams, context: Context) :
    TemplateScreen(container, frame, context) {

    private lateinit var _pdfContainer: ContainerPdf
    private lateinit var _viewPdf: PdfView

    override fun initViews() {
        super.initViews()

        _viewPdf = PdfView(context)
        addView(_viewPdf)
        _viewPdf.setBackgroundColor(Theme.colorSurface)
        _viewPdf.fitToWidth = true
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        super.onViewEvent(event)

        val frame = computeScrollBounds()
        // Insets the view by a small padding on the left and a medium one on the right. For
        // example, width 360 with 4 and 8 gives x 4 and width 348.
        _viewPdf.frame = FrameParams(Theme.paddingSmall,
            0,
            frame.width - Theme.paddingSmall - Theme.paddingMedium,
            frame.height)
    }

    override fun isScrollEnabled(): Boolean = false

    override fun onPauseEvent() {
        super.onPauseEvent()

        _viewPdf.pause()
    }

    fun onResumeEvent() {
        loadPdf()
    }

    override fun onShowEvent() {
        super.onShowEvent()

        loadPdf()
    }

    fun loadPdf() {
        // Detaching first keeps repeated calls from adding duplicate listeners.
        _pdfContainer.file?.removeChangeListener(this)
        _pdfContainer.file?.hideCommand?.dispatch(null, false)

        // A hidden page stays detached and loads nothing.
        if (!visible) return

        _pdfContainer.file?.enqueueCommand?.dispatch(null, false)

        _pdfContainer.file?.addChangeListener(this)

        // No local file yet means loading waits for a later "state" change on the file.
        val file = _pdfContainer.file?.localFile ?: return
        if (!file.exists()) return

        val source = FileSource(file)
        val loader = _viewPdf.Loader(source)
        loader.pageSpacing = Theme.paddingLarge / 2
        loader.load()
    }

    // -- EVENT LISTENERS

    override fun propertyChange(event: PropertyChangeEvent?) = when (event?.source) {
        _pdfContainer.file -> when (event!!.propertyName) {
            "state" -> loadPdf()
            else -> Unit
        }

        else -> Unit
    }

    override fun setData(data: Any?) {
        super.setData(data)

        _pdfContainer = data as ContainerPdf
    }
}
