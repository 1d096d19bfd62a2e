/*
 * Rounded card inset in its parent, which it joins on construction. layoutChildren shifts every
 * child down so the highest visible one starts at padding, and it never moves children up. It then
 * sets the card's height to the bottom of the lowest visible child plus bottomMargin, or to 0 when
 * no child is visible.
 */
package app.widget

import android.annotation.SuppressLint
import android.view.ViewGroup
import app.ui.theme.Theme
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
class StackContainer(parent: ViewGroup) :
    BaseView(parent.context, FrameParams(
        Theme.paddingSmall, 0, parent.layoutParams.width
                - Theme.paddingSmall - Theme.paddingMedium, 0
    )) {

    init {
        parent.addView(this)
        applyBackground(-1, cornerRadius = Theme.radiusLarge)
    }

    companion object {
        val PADDING = Theme.paddingLarge
    }

    fun layoutAtOrigin() = layoutChildren(PADDING, PADDING)
    fun reload() = layoutAtOrigin()
    fun updateSize() = layoutAtOrigin()

    fun layoutChildren(
        padding: Int = PADDING,
        bottomMargin: Int = PADDING,
    ) {
        var anyVisible = false
        var minY = padding
        var maxY = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == VISIBLE) {
                minY = min(minY, FrameParams.FrameUtils.getFrame(child).topMargin)
                val params = FrameParams.FrameUtils.getFrame(child)
                maxY = max(maxY, params.topMargin + params.height)
                anyVisible = true
            }
        }
        // Example with padding 16: visible children at top 4 height 50 and top 60 height 40 give
        // minY 4, a shift of 12, maxY 100 + 12 = 112 and height 128. Hidden children are shifted
        // too.
        if (anyVisible && minY < padding) {
            val diff = padding - minY
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                FrameParams.FrameUtils.setFrame(child, FrameParams.FrameUtils.getFrame(child).offset(0, diff))
            }
            maxY += diff
        }
        getFrame().apply {
            height = maxY
            if (anyVisible) {
                height += bottomMargin
            }
            setFrame(this)
        }
    }
}
