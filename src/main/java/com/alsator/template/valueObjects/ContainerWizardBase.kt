/*
 * An open base for wizard steps, with header, next and skip commands.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

open class ContainerWizardBase : Container() {
    var header: Command? = null
    var nextCommand: Command? = null
    var skipCommand: Command? = null

}
