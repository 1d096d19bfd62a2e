/*
 * A text container with an alignment code that defaults to 1.
 */
package com.alsator.template.valueObjects

import app.model.Container

class ContainerText : Container() {
    var alignment: Int = 1

}
