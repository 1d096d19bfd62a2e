/*
 * A dialog with a second header command and an expanded flag.
 */
package com.alsator.template.valueObjects

import app.action.Command

class DialogAgenda : DialogBase() {
    var header2: Command? = null
    var expanded: Boolean = false

}
