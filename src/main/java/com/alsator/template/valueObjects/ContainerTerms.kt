package com.alsator.template.valueObjects

import app.action.Command
import app.agenda.TermsType
import app.model.Container

/**
 * type is fixed at construction; title and body are null until assigned.
 */
class ContainerTerms(val type: TermsType) : Container() {
    var title: Command? = null
    var body: Command? = null
    var acceptCommand: Command?
        get() = title
        set(value) { title = value }
    var declineCommand: Command?
        get() = body
        set(value) { body = value }

}
