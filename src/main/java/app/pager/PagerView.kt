package app.pager

import android.content.Context
import androidx.viewpager.widget.ViewPager

/**
 * A view pager that reports scroll start, scroll end and page changes to its page listeners.
 */
open class PagerView(context: Context) : ViewPager(context) {
    var pageListeners: MutableList<PageListener>? = null

    /** While set, page changes are not animated. */
    var isFirstLayout = true

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_IDLE) pageListeners?.forEach { it.onPageScrollEnd() }
                else if (state == SCROLL_STATE_DRAGGING) pageListeners?.forEach { it.onPageScrollStart() }
            }

            override fun onPageSelected(position: Int) {
                pageListeners?.forEach { it.onSelectionChanged() }
            }
        })
    }

    fun setPage(index: Int, velocity: Int, canAnimate: Boolean, snap: Boolean) {
        setCurrentItem(index, canAnimate && !isFirstLayout)
    }

    interface PageListener {
        fun onPageScrollStart()
        fun onPageScrollEnd()
        fun onSelectionChanged()
    }
}
