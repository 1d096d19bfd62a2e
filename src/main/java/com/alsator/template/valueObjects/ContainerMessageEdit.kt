/*
 * An edit form for a message that is fixed at construction, with subject and body commands.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerMessageEdit(val message: ContainerMessage) : Container() {
    var subject: Command? = null
    var body: Command? = null

}
