/*
 * Holds a list of pictures, which is empty until it is assigned.
 */
package com.alsator.template.valueObjects

import app.model.Container

class ContainerPictures : Container() {
    var pictures: List<ContainerPicture> = emptyList()

}
