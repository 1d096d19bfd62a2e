/*
 * A list container that adds a single header command.
 */
package com.alsator.template.valueObjects

import app.action.Command

class ContainerInbox : ContainerList() {
    var header: Command? = null

}
