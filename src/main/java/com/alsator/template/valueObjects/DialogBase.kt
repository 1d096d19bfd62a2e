/*
 * An open base for dialogs that carries a single header command.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

open class DialogBase : Container() {
    var header: Command? = null

}
