/*
 * Draws a text label inside a rounded, bordered box whose frame follows the label's measured size
 * plus standard padding on each side. Setting text re-measures through updateSize. On the creation
 * event the frame is rebuilt from the label, or emptied when the normalized text is blank.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context

import app.collections.StringUtils
import app.ui.theme.Theme

@SuppressLint("ViewConstructor")
class CaptionView(context: Context, text: String) : BaseView(context, null, text) {

    /**
     * Only read in initViews, so setData must have stored it by then.
     */
    var initialText: String? = null
    lateinit var _labelText: LinkTextView

    override fun initViews() {
        super.initViews()

        applyBackground(Theme.colorBorder, cornerRadius = Theme.radiusLarge)

        val labelParams = LinkTextView.Params()
        labelParams.container = this
        _labelText = LinkTextView(context, labelParams)

        text = initialText
    }

    override fun onViewEvent(event: BaseView.ViewEvent) {
        if (event != BaseView.ViewEvent.ViewCreated) {
            return
        }
        if (StringUtils.normalize(text).isNullOrEmpty()) {
            frame = FrameParams()
            return
        }
        _labelText.text = text
        // A huge frame lets the label measure freely. The two insets below mirror each other,
        // which keeps the label paddingStandard inside the caption.
        BaseView.setViewFrame(_labelText, FrameParams(0, 0, 9999, 99999))
        _labelText.fitWidthToText()
        val padding = -Theme.paddingStandard
        frame = BaseView.getViewFrame(_labelText).inset(padding, padding)
        BaseView.setViewFrame(_labelText, bounds.inset(-padding, -padding))
    }

    fun updateSize() {
        val padding = Theme.paddingStandard
        val doublePadding = padding * 2
        // Example: with padding 16 and width 300, the label may use 268; if it measures 200 by 40,
        // the frame becomes 232 by 72.
        BaseView.setViewFrame(_labelText, FrameParams(padding, padding, bounds.width - doublePadding, 99999))
        _labelText.fitWidthToText()
        val newFrame = frame
        newFrame.width = BaseView.getViewBounds(_labelText).width + doublePadding
        newFrame.height = BaseView.getViewBounds(_labelText).height + doublePadding
        frame = newFrame
    }

    /**
     * Reads and writes the label, so it fails before initViews has created _labelText.
     */
    var text: String?
        get() = _labelText.text?.toString()
        set(value) {
            _labelText.text = value
            updateSize()
        }

    override fun setData(data: Any?) {
        initialText = data as? String
    }
}
