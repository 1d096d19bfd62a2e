/*
 * A Container subtype with no fields or behaviour of its own.
 */
package com.alsator.template.valueObjects

import app.model.Container

class ContainerGroup : Container() {

}
