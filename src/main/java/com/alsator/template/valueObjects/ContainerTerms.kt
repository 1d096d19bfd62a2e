package com.alsator.template.valueObjects

import app.action.Command
import app.agenda.TermsType
import app.model.Container

/**
 * type is fixed at construction; acceptCommand and declineCommand are null until assigned.
 */
class ContainerTerms(val type: TermsType) : Container() {
    var acceptCommand: Command? = null
    var declineCommand: Command? = null

}
