/*
 * A scanner screen with a type fixed at construction and a header command.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerScanner(val type: Int) : Container() {
    var header: Command? = null

}
