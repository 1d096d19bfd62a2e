/*
 * Infers the soft keyboard from the window's visible display height on each global layout and
 * reports shown and hidden heights to a TabBarView.
 */
package app.overlay

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardHeightWatcher(
    val rootView: View,
    val listener: TabBarView,
) : ViewTreeObserver.OnGlobalLayoutListener {

    val visibleRect = Rect()

    var previousHeight = 0
    var keyboardHeight = 0

    override fun onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(visibleRect)
        val height = visibleRect.height()
        if (previousHeight != height) {
            if (keyboardHeight != 0) {
                listener.onKeyboardHidden(keyboardHeight)
                previousHeight += keyboardHeight
                keyboardHeight = 0
            }
            // Only a drop of more than 150 px counts as a keyboard. Because a recorded keyboard's
            // height is first added back, a resize while it is up reports hidden and then shown
            // again.
            if (previousHeight > height + 150) {
                keyboardHeight = rootView.height - visibleRect.bottom
                listener.onKeyboardShown(keyboardHeight)
            }
        }
        previousHeight = height
    }
}
