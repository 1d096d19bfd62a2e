package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerPassword : Container() {
    /**
     * field is null until assigned.
     */
    var field: Command? = null
    var submitCommand: Command?
        get() = this.field
        set(value) { this.field = value }

}
