/*
 * Each call returns a new LinkTextView.Params, so callers can change one without affecting
 * another.
 */
package app.widget

import android.content.Context

/**
 * Creates the parameters of a LinkTextView. The message argument of createLinkParams is left over
 * from a null check and is not used.
 */
object ViewFactory {
    fun createParams(context: Context) = LinkTextView.Params()
    fun createLinkParams(context: Context, message: String? = null) = LinkTextView.Params()
}
