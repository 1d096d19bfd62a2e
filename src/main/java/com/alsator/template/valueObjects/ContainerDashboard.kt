package com.alsator.template.valueObjects

import app.action.Command

/**
 * header and owner are null until the dashboard is populated.
 */
class ContainerDashboard : ContainerFolder() {
    var header: Command? = null
    var owner: ContainerUser? = null
    var profileCommand: Command?
        get() = header
        set(value) { header = value }
    /** Set when the dashboard is initialised, before its screen reads it. */
    var user: ContainerUser
        get() = owner!!
        set(value) { owner = value }

}
