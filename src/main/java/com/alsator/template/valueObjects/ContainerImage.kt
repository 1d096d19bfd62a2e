/*
 * An open Container subtype with no fields of its own; ContainerPicture extends it with a
 * timestamp.
 */
package com.alsator.template.valueObjects

import app.model.Container

open class ContainerImage : Container() {

}
