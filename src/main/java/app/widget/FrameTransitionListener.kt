/*
 * On each animator update, moves every view listed in the transition's end maps a fraction value
 * (0 to 1) of the way from its start to its end frame, alpha, scale or rotation. Only changed
 * properties have end entries, and addTarget stored a start for each. Frame values are truncated
 * by toInt.
 */
package app.widget

import android.animation.ValueAnimator

class FrameTransitionListener(val transition: ViewTransition) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        for (view in transition.endFrames.keys) {
            val start = transition.startFrames[view]!!
            val end = transition.endFrames[view]!!
            FrameParams.FrameUtils.setFrame(
                view, FrameParams(
                    (start.leftMargin + value * (end.leftMargin - start.leftMargin)).toInt(),
                    (start.topMargin + value * (end.topMargin - start.topMargin)).toInt(),
                    (start.width + value * (end.width - start.width)).toInt(),
                    (start.height + value * (end.height - start.height)).toInt()
                )
            )
        }
        for (view in transition.endAlphas.keys) {
            val start = transition.startAlphas[view]!!
            val end = transition.endAlphas[view]!!
            view.alpha = start + value * (end - start)
        }
        for (view in transition.endScales.keys) {
            val start = transition.startScales[view]!!
            val end = transition.endScales[view]!!
            val scale = start + value * (end - start)
            view.scaleX = scale
            view.scaleY = scale
        }
        for (view in transition.endRotations.keys) {
            var start = transition.startRotations[view]!!
            val end = transition.endRotations[view]!!
            // Rotation takes the short way across 0°: start 350 and end 10 becomes −10 to 10, a
            // 20° turn rather than 340°; start 10 and end 350 becomes 370 to 350.
            if (start > 270f && end < 90f) {
                start -= 360f
            } else if (start < 90f && end > 270f) {
                start += 360f
            }
            view.rotation = start + value * (end - start)
        }
    }
}
