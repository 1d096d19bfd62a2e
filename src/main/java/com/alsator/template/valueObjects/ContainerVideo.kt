package com.alsator.template.valueObjects

import app.model.Container

/**
 * A video container with a playable flag that is false by default.
 */
class ContainerVideo : Container() {
    var playable: Boolean = false

}
