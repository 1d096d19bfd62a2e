package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

/**
 * type is fixed at construction; title and body are null until assigned.
 */
class ContainerTerms(val type: Int) : Container() {
    var title: Command? = null
    var body: Command? = null

}
