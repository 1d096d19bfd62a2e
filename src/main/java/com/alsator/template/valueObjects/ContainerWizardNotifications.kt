/*
 * Both commands are aliases: allowCommand reads and writes the inherited header, and doneCommand
 * the inherited nextCommand.
 */
package com.alsator.template.valueObjects

import app.action.Command

/** The onboarding step that asks to allow notifications. */
class ContainerWizardNotifications : ContainerWizardBase() {
    var allowCommand: Command?
        get() = header
        set(value) { header = value }
    var doneCommand: Command?
        get() = nextCommand
        set(value) { nextCommand = value }
}
