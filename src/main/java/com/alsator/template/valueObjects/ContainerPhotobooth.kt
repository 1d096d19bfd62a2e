/*
 * A photobooth screen with a header command and its list of images.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerPhotobooth : Container() {
    var header: Command? = null
    var images: List<ContainerImage> = ArrayList()

}
