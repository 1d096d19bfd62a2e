package com.alsator.template.valueObjects

import app.action.Command

/**
 * header and owner are null until the dashboard is populated.
 */
class ContainerDashboard : ContainerFolder() {
    var header: Command? = null
    var owner: ContainerUser? = null

}
