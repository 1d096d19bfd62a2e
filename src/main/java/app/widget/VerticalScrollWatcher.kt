package app.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ScrollView

class VerticalScrollWatcher(context: Context?) : ScrollView(context) {
    var listener: VerticalScrollListener? = null
    private var handler: Handler? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        // Called on every scroll event, with this view as the argument.
        listener?.onScrolled(this)

        // Reports the end of scrolling once no further scroll event arrived for 250 ms
        handler?.removeCallbacksAndMessages(null)
        handler = Handler(Looper.getMainLooper())
        // The 250 ms delay restarts on every event, the same as in HorizontalScrollWatcher.
        handler?.postDelayed(ScrollSettleRunnable(this), 250)
    }

    interface VerticalScrollListener {
        fun onScrollStopped()
        fun onScrolled(scrollView: VerticalScrollWatcher?)
    }
}

/**
 * Tells the watcher's listener that scrolling stopped.
 */
class ScrollSettleRunnable(val watcher: VerticalScrollWatcher) : Runnable {
    override fun run() {
        watcher.listener?.onScrollStopped()
    }
}
