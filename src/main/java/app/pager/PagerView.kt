/*
 * Turns ViewPager callbacks into the three PageListener calls. Every touch also passes through a
 * tap detector before normal paging, so a tap can click the nearest clickable ancestor. setPage
 * changes pages and animates only once isFirstLayout is cleared.
 */
package app.pager

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A view pager that reports scroll start, scroll end and page changes to its page listeners. A tap
 * that moves no page is a tap on the view around the pager that takes taps (its card).
 */
open class PagerView(context: Context) : ViewPager(context) {
    /**
     * While this is null the callbacks are skipped.
     */
    var pageListeners: MutableList<PageListener>? = null

    /** While set, page changes are not animated. */
    var isFirstLayout = true

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // Settling is not reported, so an animated programmatic change ends with
                // onPageScrollEnd but never sends onPageScrollStart.
                if (state == SCROLL_STATE_IDLE) pageListeners?.forEach { it.onPageScrollEnd() }
                else if (state == SCROLL_STATE_DRAGGING) pageListeners?.forEach { it.onPageScrollStart() }
            }

            override fun onPageSelected(position: Int) {
                pageListeners?.forEach { it.onSelectionChanged() }
            }
        })
    }

    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The search starts at the parent, so the pager's own click listener is never used. It
            // climbs until it finds a view with a click listener; if none is found, the tap is not
            // consumed.
            var view = parent as? View
            while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
            return view?.performClick() ?: false
        }
    })

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The detector only observes, and the pager's own result is returned, so swiping still
        // works.
        taps.onTouchEvent(ev)
        return super.onTouchEvent(ev)
    }

    fun setPage(index: Int, velocity: Int, canAnimate: Boolean, snap: Boolean) {
        // While isFirstLayout is set, the jump is immediate whatever canAnimate says.
        setCurrentItem(index, canAnimate && !isFirstLayout)
    }

    interface PageListener {
        fun onPageScrollStart()
        fun onPageScrollEnd()
        fun onSelectionChanged()
    }
}
