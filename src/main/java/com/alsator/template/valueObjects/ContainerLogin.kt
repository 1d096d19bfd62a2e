package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerLogin : Container() {
    var emailField: Command? = null
    var passwordField: Command? = null
    var submitButton: Command? = null
    /**
     * token stays null until set; the three fields are separate commands.
     */
    var token: String? = null
    var password: String?
        get() = token
        set(value) { token = value }
    var forgotPasswordCommand: Command?
        get() = emailField
        set(value) { emailField = value }
    var loginCommand: Command?
        get() = passwordField
        set(value) { passwordField = value }
    var privacyCommand: Command?
        get() = submitButton
        set(value) { submitButton = value }

}
