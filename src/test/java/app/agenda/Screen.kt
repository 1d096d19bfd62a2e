/*
 * Adds AppRun helpers that act the way a user would. One picks a tab by its index among the shown
 * tab buttons, the other fires the single clickable span inside a shown text. Both settle
 * afterwards.
 */
package app.agenda

import android.text.Spanned
import android.text.style.ClickableSpan
import app.AppRun
import app.overlay.TabBarView

/** Taps on the tab bar's button at the index, as the user picks a tab. */
fun AppRun.tab(index: Int) {
    shown<TabBarView.TabButton>()[index].performClick()
    settle()
}

/** Taps the link in the text shown, where a user's tap on it would go. */
fun AppRun.tapLink(text: String) {
    val label = view(text)
    (label.text as Spanned).getSpans(0, label.text.length, ClickableSpan::class.java).single().onClick(label)
    settle()
}
