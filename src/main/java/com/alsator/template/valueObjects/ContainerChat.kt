/*
 * recipient stays null until set; the messages come from ContainerMessages.
 */
package com.alsator.template.valueObjects

/** A conversation with one user. */
open class ContainerChat : ContainerMessages() {
    var recipient: ContainerUser? = null
}
