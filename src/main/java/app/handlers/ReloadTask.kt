/*
 * A Runnable that rebuilds the view's templates when it runs.
 */
package app.handlers

import app.overlay.TabBarView

/**
 * After a push, brings the templates up to the screen stack, which may have changed meanwhile. The
 * kind numbers the task; 1 is the only one.
 */
class ReloadTask(val kind: Int, val view: TabBarView) : Runnable {
    override fun run() {
        // visible is read when the task runs, not when it is posted.
        view.updateTemplates(view.visible)
    }
}
