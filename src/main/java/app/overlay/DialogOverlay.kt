/*
 * Hosts the one dialog named by _model.dialog, as an AgendaDialogScreen for DialogAgenda values
 * and a DialogTemplate otherwise. A "dialog" notification posts ShowDialogAction on the main
 * looper after 10 ms, and that calls updateDialog(true). updateDialog builds, loads and shows the
 * view, or removes it when the model's dialog is gone or has changed. Removal goes through
 * hideDialog, whose non-animated branch detaches the view and calls updateDialog(false) again. So
 * a replaced dialog is swapped for the new one without animation, and an emptied one leaves the
 * overlay GONE.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import app.agenda.AgendaDialogScreen
import app.agenda.DialogTemplate
import app.core.MainViewModel
import app.handlers.DialogTransitionListener
import app.model.NavUtils
import app.widget.FrameParams
import app.widget.ViewTransition
import com.alsator.template.valueObjects.DialogAgenda

@SuppressLint("ViewConstructor")
class DialogOverlay(
    context: Context,
    frame: FrameParams,
    model: MainViewModel,
) : ModelView(context, frame, model), NavUtils.Observer {

    companion object {
        const val initialState = 0
    }

    /**
     * Holds the most recent deferred show; updateDialog cancels its pending callbacks and drops it
     * before doing anything else.
     */
    private var handler: Handler? = null
    var dialogView: DialogTemplate? = null

    override fun initViews() {
        super.initViews()
        setBackground(null)
    }

    fun hideDialog(animated: Boolean) {
        val dialog = dialogView
        if (dialog != null) {
            if (dialog.visible) {
                dialog.onHideEvent()
            }
            // Animated: fade to alpha 0 over 300 ms, then this method runs again unanimated from
            // the end action to do the teardown.
            if (animated) {
                ViewTransition().apply {
                    addTarget(dialog)
                    duration = 300L
                    interpolator = AccelerateInterpolator()
                    endAction = Runnable {
                        hideDialog(false)
                    }
                    start(Runnable {
                        dialog.alpha = 0.0f
                    })
                }
            } else {
                // Clearing the field before updateDialog lets that call build the model's current
                // dialog or set the overlay GONE.
                dialogView = null
                // Only a view that updateDialog loaded gets disposed.
                if (dialog.loaded) {
                    dialog.onDisposeEvent()
                }
                dialog.removeSelf()
                dialog.onPauseEvent()
                updateDialog(false)
            }
        }
    }

    fun pauseDialog() {
        visible = false
        dialogView?.onHideEvent()
    }

    fun resumeDialog() {
        visible = true
        dialogView?.onShowEvent()
    }

    fun updateDialog(animated: Boolean) {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        if (_model.dialog != null) {
            this.setVisibility(VISIBLE)
            if (dialogView != null) {
                // The model holds a different dialog: hideDialog(false) removes this one and
                // re-enters updateDialog, which builds the new view, so nothing more is done here.
                if (dialogView!!.container != _model.dialog) {
                    hideDialog(false)
                    return
                }
            } else {
                val dialogData = _model.dialog!!
                dialogView = if (dialogData is DialogAgenda) {
                    AgendaDialogScreen(dialogData, getBounds(), context)
                } else {
                    DialogTemplate(dialogData, getBounds(), context)
                }
                addView(dialogView)
            }
            // The dialog is loaded only once the overlay is loaded; load() calls this method
            // again, which loads a dialog added before that.
            if (loaded && !dialogView!!.loaded) {
                dialogView!!.load()
            }
            if (animated) {
                // Whatever DialogTransitionListener changes on the dialog is animated from the
                // snapshot over 300 ms, and DialogShownAction fires onShowEvent at the end.
                ViewTransition().apply {
                    addTarget(dialogView)
                    duration = 300L
                    interpolator = DecelerateInterpolator()
                    endAction = DialogShownAction(
                        this@DialogOverlay,
                        dialogView!!,
                    )
                    start(
                        DialogTransitionListener(
                            1,
                            dialogView!!,
                        )
                    )
                }
            } else {
                dialogView!!.moveToShownFrame()
                dialogView!!.onShowEvent()
            }
        } else if (dialogView != null) {
            hideDialog(animated)
        } else {
            this.setVisibility(GONE)
        }
    }

    override fun onModelChanged(observable: NavUtils, key: String?) {
        if (observable === _model && key == "dialog") {
            handler = Handler(Looper.getMainLooper()).apply {
                postDelayed(
                    ShowDialogAction(this@DialogOverlay),
                    10L,
                )
            }
        }
    }

    /**
     * Consumes a touch only when the overlay is visible and the point lies inside the dialog's
     * frame, edges included: with leftMargin 20 and width 300, x from 20 to 320 is taken. Any
     * other touch returns false and is not consumed here.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (visibility == VISIBLE && event != null) {
            val dialog = dialogView
            val params = dialog?.getFrame()
            val intercept = if (params != null &&
                params.leftMargin.let {
                    event.x.toInt() in (it..(it + params.width))
                } && params.topMargin.let {
                    event.y.toInt() in (it..(it + params.height))
                }
            ) {
                true
            } else {
                false
            }
            if (intercept) {
                return true
            }
        }
        return false
    }

    override fun load() {
        super.load()
        updateDialog(false)
        _model.addObserver(this)
    }
}

/**
 * Shows the model's dialog, animated.
 */
class ShowDialogAction(val overlay: DialogOverlay) : Runnable {
    override fun run() {
        overlay.updateDialog(true)
    }
}

/**
 * Ends the dialog's show transition: the dialog is shown.
 */
class DialogShownAction(val overlay: DialogOverlay, val dialog: DialogTemplate) : Runnable {
    override fun run() {
        dialog.onShowEvent()
    }
}
