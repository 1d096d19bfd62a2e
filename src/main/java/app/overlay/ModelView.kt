/*
 * Base for overlays bound to a MainViewModel. setData stores the data in _model, throwing
 * ClassCastException for any other type, and _model must not be read before that. These views are
 * clickable and sit on a surface-colored background.
 */
package app.overlay

import android.content.Context
import app.core.MainViewModel
import app.ui.theme.Theme
import app.widget.BaseView
import app.widget.FrameParams

abstract class ModelView(
    context: Context,
    frame: FrameParams,
    model: MainViewModel,
) : BaseView(context, frame, model) {

    lateinit var _model: MainViewModel
    val model: MainViewModel
        get() = _model

    override fun initViews() {
        super.initViews()
        isClickable = true
        setBackgroundColor(Theme.colorSurface)
    }

    final override fun setData(data: Any?) {
        _model = (data as MainViewModel)
    }
}
