/*
 * A container that points at a target container, with a link type that defaults to 1.
 */
package com.alsator.template.valueObjects

import app.model.Container

open class ContainerLink : Container() {
    var target: Container? = null
    var linkType: Int = 1
    /**
     * An alias of the inherited hidden flag, so setting either one sets the other.
     */
    var isDisabled: Boolean
        get() = hidden
        set(value) { hidden = value }

}
