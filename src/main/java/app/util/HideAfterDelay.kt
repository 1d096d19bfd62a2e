package app.util

import app.agenda.TemplateScreen
import com.alsator.template.valueObjects.DialogBase

/**
 * Closes a dialog screen: its header command is the one that closes the dialog. The kind numbers
 * the delayed action; 1 is the only one.
 */
class HideAfterDelay(val kind: Int, val screen: TemplateScreen) : Runnable {
    override fun run() {
        (screen.container as DialogBase).header?.dispatch(null, false)
    }
}
