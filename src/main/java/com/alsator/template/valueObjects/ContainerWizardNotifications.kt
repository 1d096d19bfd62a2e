package com.alsator.template.valueObjects

import app.action.Command

/** The onboarding step that asks to allow notifications. */
class ContainerWizardNotifications : ContainerWizardBase() {
    var allowCommand: Command? = null
    var doneCommand: Command? = null
}
