/*
 * Dims the screen with a 70%-alpha surface color and a centered LoadingView while the model counts
 * as busy, which here means loaded and _model.state non-null. load() subscribes to the model and
 * sets the state without animation. Later "busy" notifications fade the overlay over 300 ms, and
 * stopObserving() unsubscribes and hides it at once.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import app.core.MainViewModel
import app.model.NavUtils
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.FrameParams
import app.widget.LoadingView
import app.widget.ViewTransition

@SuppressLint("ViewConstructor")
class BusyOverlay(
    context: Context,
    frame: FrameParams,
    model: MainViewModel,
) : ModelView(context, frame, model), NavUtils.Observer {

    lateinit var _viewLoading: LoadingView

    override fun initViews() {
        super.initViews()
        setBackgroundColor(
            Theme.ThemeHelper.withAlpha(
                Theme.colorSurface,
                0.7f
            )
        )
        _viewLoading = LoadingView(context, LoadingView.LoadingParameters())
        addView(_viewLoading)
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        // Any view event re-centers the spinner on the overlay's current bounds.
        _viewLoading.setCenter(getBounds().center)
    }

    fun stopObserving() {
        loaded = false
        _model.removeObserver(this)
        updateVisibility(false)
    }

    fun updateVisibility(animated: Boolean) {
        val busy = loaded && _model.state != null
        // Setting alpha to 0 before the transition snapshots this view makes the overlay fade in
        // up to 1.
        if (busy) {
            visibility = VISIBLE
            alpha = 0.0f
            _viewLoading.setAnimating(true)
        }
        ViewTransition().apply {
            duration = if (animated) 300L else 0L
            addTarget(this@BusyOverlay)
            // Going GONE and stopping the spinner wait for the end action so the fade-out is still
            // seen; with duration 0 this runs right after the alpha change.
            endAction = Runnable {
                if (!busy) {
                    visibility = GONE
                    _viewLoading.setAnimating(false)
                }
            }
            start(Runnable {
                alpha = if (busy) 1.0f else 0.0f
            })
        }
    }

    override fun onModelChanged(observable: NavUtils, key: String?) {
        if (observable === this._model && key == "busy") {
            updateVisibility(true)
        }
    }

    override fun load() {
        super.load()
        _model.addObserver(this)
        updateVisibility(false)
    }
}
