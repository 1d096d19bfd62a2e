/*
 * Subclasses implement only the two-argument destroyItem; the framework's three-argument call
 * drops the position and forwards to it.
 */
package app.pager

import android.view.ViewGroup

/**
 * A pager adapter whose pages are removed without their position.
 */
abstract class PagerAdapter : androidx.viewpager.widget.PagerAdapter() {
    abstract fun destroyItem(container: ViewGroup, view: Any)

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) = destroyItem(container, view)
}
