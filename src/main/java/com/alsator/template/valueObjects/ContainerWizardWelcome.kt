/*
 * startCommand is another name for the inherited header; setting either one sets both.
 */
package com.alsator.template.valueObjects

import app.action.Command

/** The welcome step of the onboarding. */
class ContainerWizardWelcome : ContainerWizardBase() {
    var startCommand: Command?
        get() = header
        set(value) { header = value }
}
