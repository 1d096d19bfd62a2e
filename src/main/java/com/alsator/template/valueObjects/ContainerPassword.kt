package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerPassword : Container() {
    /**
     * submitCommand is null until assigned.
     */
    var submitCommand: Command? = null

}
