package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerLogin : Container() {
    var forgotPasswordCommand: Command? = null
    var loginCommand: Command? = null
    var privacyCommand: Command? = null
    /**
     * password stays null until set; the three fields are separate commands.
     */
    var password: String? = null

}
