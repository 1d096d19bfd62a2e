/*
 * Callers set duration, interpolator and endAction, snapshot each view with addTarget, then call
 * start with a runnable that puts the views in their final state. start records end values only
 * for properties that changed and drives FrameTransitionListener from a 0-to-1 ValueAnimator. With
 * no duration or no change, endAction runs at once and the final state stays as the runnable set
 * it.
 */
package app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.FloatEvaluator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View

// Animates frame, alpha, scale and rotation of the targets from their state at addTarget
// to the state the start action leaves them in.
class ViewTransition {

    var endAction: Runnable? = null
    var animator: ValueAnimator? = null
    val targets: ArrayList<View> = ArrayList()
    /**
     * Maps are keyed by view; adding a view twice lists it twice in targets but keeps only the
     * latest snapshot.
     */
    val startFrames: MutableMap<View, FrameParams> = LinkedHashMap()
    val startAlphas: MutableMap<View, Float> = LinkedHashMap()
    val endFrames: MutableMap<View, FrameParams> = LinkedHashMap()
    val endAlphas: MutableMap<View, Float> = LinkedHashMap()
    val startScales: MutableMap<View, Float> = LinkedHashMap()
    val endScales: MutableMap<View, Float> = LinkedHashMap()
    val startRotations: MutableMap<View, Float> = LinkedHashMap()
    val endRotations: MutableMap<View, Float> = LinkedHashMap()
    var duration: Long = 0
    var interpolator: TimeInterpolator? = null

    fun addTarget(view: View?) {
        if (view != null) {
            targets.add(view)
            startFrames[view] =
                FrameParams.FrameUtils.getFrame(view)
            startAlphas[view] = view.alpha
            startScales[view] = view.scaleX
            startRotations[view] = view.rotation
        }
    }

    fun start(startAction: Runnable) {
        // The action runs before any end value is read; a duration of 0 or less then skips
        // animating and calls endAction synchronously.
        startAction.run()
        if (duration <= 0) {
            if (endAction != null) {
                endAction!!.run()
            }
            return
        }
        for (view in targets) {
            val startFrame = startFrames[view]!!
            val endFrame = FrameParams.FrameUtils.getFrame(view)
            if (startFrame != endFrame) {
                endFrames[view] = endFrame
            }
            val startAlpha = startAlphas[view]!!
            val endAlpha = view.alpha
            if (startAlpha != endAlpha) {
                endAlphas[view] = endAlpha
            }
            val startScale = startScales[view]!!
            val endScale = view.scaleX
            if (startScale != endScale) {
                endScales[view] = endScale
            }
            val startRot = startRotations[view]!!
            val endRot = view.rotation
            if (startRot != endRot) {
                endRotations[view] = endRot
            }
        }
        if (endFrames.isEmpty() && endAlphas.isEmpty() && endScales.isEmpty() && endRotations.isEmpty()) {
            if (endAction != null) {
                endAction!!.run()
            }
            return
        }
        // FloatEvaluator makes animatedValue a Float, which the listener casts.
        animator = ValueAnimator.ofObject(FloatEvaluator(), *arrayOf(0.0f, 1.0f))
        animator!!.duration = duration
        animator!!.startDelay = 0
        // A null interpolator makes ValueAnimator run linearly.
        animator!!.interpolator = interpolator
        animator!!.addListener(object : AnimatorListenerAdapter() {
            // This also runs after a cancel. endAction fires before the snapshots are cleared, and
            // the clearing leaves the object with no targets.
            override fun onAnimationEnd(animation: Animator) {
                if (endAction != null) {
                    endAction!!.run()
                }
                animator = null
                targets.clear()
                startFrames.clear()
                startAlphas.clear()
                endFrames.clear()
                endAlphas.clear()
                startScales.clear()
                endScales.clear()
                startRotations.clear()
                endRotations.clear()
            }
        })
        animator!!.addUpdateListener(FrameTransitionListener(this))
        // Starting with no delay, the animator's first update puts changed properties back at
        // their start values.
        animator!!.start()
    }
}
