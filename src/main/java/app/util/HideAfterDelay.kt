/*
 * run picks its step by kind. Kind 1 dispatches the dialog's header with null and false; other
 * kinds do nothing.
 */
package app.util

import app.agenda.DialogTemplate

/**
 * A deferred step on a screen; kind 1 closes a dialog through its header command, which closes
 * only the dialog still shown.
 */
class HideAfterDelay(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as DialogTemplate).dialog.header?.dispatch(null, false)
        }
    }
}
