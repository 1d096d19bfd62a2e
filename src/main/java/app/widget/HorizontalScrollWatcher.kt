/*
 * A horizontal scroll view that calls its listener on every scroll change, and calls it again once
 * scrolling has paused for 250 ms.
 */
package app.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.HorizontalScrollView

class HorizontalScrollWatcher(context: Context?) : HorizontalScrollView(context) {
    var listener: HorizontalScrollListener? = null
    private var handler: Handler? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        listener?.onScrollStarted()

        // Removing the pending callback restarts the wait, so only the timer from the last scroll
        // event reports the stop.
        handler?.removeCallbacksAndMessages(null)

        // Reports the end of scrolling once no further scroll event arrived for 250 ms
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed({ listener?.onScrollStopped() }, 250)
    }

    interface HorizontalScrollListener {
        fun onScrollStopped()
        fun onScrollStarted()
    }
}
