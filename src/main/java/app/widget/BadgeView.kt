/*
 * Pill-shaped badge showing a bold text label. Setting value resizes the badge around the text,
 * centers the label and rounds the background; blank or null text hides the badge.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import app.ui.theme.Theme
import kotlin.math.max

@SuppressLint("ViewConstructor")
class BadgeView(context: Context) : BaseView(context) {

    lateinit var _labelBadge: LinkTextView

    override fun initViews() {
        super.initViews()
        isClickable = false
        _labelBadge = LinkTextView(context, LinkTextView.ViewFactory(context).apply {
            container = this@BadgeView
            typeface = Theme.ThemeHelper.getBoldTypeface()
            textSize = Theme.textSizeSubtitle
        })
    }

    /**
     * The JVM name keeps this Java-facing setter from clashing with the property's own generated
     * setValue.
     */
    @JvmName("setValueText") fun setValue(value: String?) { this.value = value }

    var value: String? = null
        set(value) {
            field = value
            val text = value?.trim()
            // Blankness is tested on the trimmed text, but the label shows the untrimmed value.
            if (text.isNullOrEmpty()) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                _labelBadge.text = value
                _labelBadge.setFrame(FrameParams(0, 0, 999, 999))
                _labelBadge.fitWidthToText()
                val padding = Theme.paddingLarge / 2
                val frame = getFrame()
                frame.height = _labelBadge.getFrame().height + padding
                // The badge is never narrower than it is tall: a 10×16 label with padding 8 gives
                // height 24 and width max(18, 24) = 24, a circle once the half-height radius is
                // applied.
                frame.width = max(
                    _labelBadge.getFrame().width + padding,
                    frame.height
                )
                setFrame(frame)
                val x = getBounds().center.x
                val y = getBounds().center.y
                val params = FrameParams.FrameUtils.getFrame(_labelBadge)
                params.leftMargin = x - params.width / 2
                params.topMargin = y - params.height / 2
                _labelBadge.layoutParams = params
                applyBackground(Theme.colorAccentDefault, cornerRadius = getBounds().height / 2)
            }
        }
}
