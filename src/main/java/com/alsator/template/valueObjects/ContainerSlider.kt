/*
 * A folder of slides with the current slide index, which starts at 0.
 */
package com.alsator.template.valueObjects

import app.model.Container

class ContainerSlider : ContainerFolder() {
    var index: Int = 0

    val slides: ArrayList<Container> = ArrayList()

}
