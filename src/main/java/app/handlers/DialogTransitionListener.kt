/*
 * Posted as a Runnable; run calls moveToShownFrame and never reads kind.
 */
package app.handlers

import app.agenda.DialogTemplate

/**
 * Starts a dialog's show transition: the dialog moves to its shown frame. The kind numbers the
 * action; 1 is the only one.
 */
class DialogTransitionListener(val kind: Int, val dialog: DialogTemplate) : Runnable {
    override fun run() {
        dialog.moveToShownFrame()
    }
}
