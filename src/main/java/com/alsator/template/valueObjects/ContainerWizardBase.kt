package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

/**
 * Open as a base for wizard steps; all three commands start null.
 */
open class ContainerWizardBase : Container() {
    var header: Command? = null
    var nextButton: Command? = null
    var backButton: Command? = null
    var nextCommand: Command?
        get() = nextButton
        set(value) { nextButton = value }
    var skipCommand: Command?
        get() = backButton
        set(value) { backButton = value }

}
