/*
 * Posted as a Runnable; running it calls the view's openPreview.
 */
package app.agenda

/** Opens the photobooth's camera preview again, once the old one is closed. */
class ReopenPreviewRunnable(private val view: PhotoboothView) : Runnable {
    override fun run() {
        view.openPreview()
    }
}
