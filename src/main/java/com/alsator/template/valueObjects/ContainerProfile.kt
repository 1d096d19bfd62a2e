package com.alsator.template.valueObjects

import app.action.Command

class ContainerProfile : ContainerUser() {
    var nameField: Command? = null
    var emailField: Command? = null
    var phoneField: Command? = null
    /**
     * Each field is a separate command, null until assigned.
     */
    var photoField: Command? = null

}
