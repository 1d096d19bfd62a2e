/*
 * Base for dialog screens: setData casts the data to DialogBase and sets the padding, and
 * initViews then keeps the frame it was given in _frameSource and applies a smaller _frameMax.
 * Navigation buttons are off for every subclass, and the two move hooks are empty for subclasses
 * to fill.
 */
package app.agenda

import android.annotation.SuppressLint
import android.content.Context
import app.ui.theme.Theme
import app.widget.FrameParams
import com.alsator.template.valueObjects.DialogBase
import kotlin.math.max

@SuppressLint("ViewConstructor")
open class DialogTemplate(base: DialogBase, frame: FrameParams, context: Context) : TemplateScreen(base, frame, context) {
    lateinit var dialog: DialogBase
    internal lateinit var _frameSource: FrameParams
    internal lateinit var _frameMax: FrameParams
    internal var _padding: Int = 0

    override fun setData(data: Any?) {
        super.setData(data)
        dialog = data as DialogBase
        _frameSource = FrameParams()
        _frameMax = FrameParams()
        // For example, a paddingLarge of 16 gives 24; toInt truncates, so 15 gives 22, not 23.
        _padding = (1.5 * Theme.paddingLarge).toInt()
    }

    final override fun hasNavButtons(): Boolean {
        return false
    }

    override fun initViews() {
        super.initViews()
        // Agenda dialogs use the full frame; other dialogs are inset on every side
        val padX = if (this is AgendaDialogScreen) 0 else max(Theme.paddingSmall, Theme.paddingMedium)
        _frameSource = getFrame()
        _frameMax = FrameParams(padX, 0, getFrame().width - padX * 2, getFrame().height)
        if (this !is AgendaDialogScreen) {
            _frameMax.topMargin = max(Theme.insetTop, Theme.marginSmall)
            // The height loses the top margin plus the larger of the bottom inset and the small
            // margin, so 800 with insets 24 and 0 and a margin of 8 becomes 800 - (8 + 24) = 768.
            _frameMax.height -= max(Theme.insetBottom, Theme.marginSmall) + _frameMax.topMargin
        }
        setFrame(_frameMax)
    }

    open fun moveToHiddenFrame() {}

    open fun moveToShownFrame() {}
}
