/*
 * Sets the field on the given parameters only; the setting takes effect once those parameters are
 * applied to the window.
 */
package display

import android.view.WindowManager

object CutoutHelper {
    /** Lets the window draw into the display cutout at the short edges (API 28 and later). */
    fun configure(params: WindowManager.LayoutParams) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
