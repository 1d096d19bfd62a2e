package com.alsator.template.valueObjects

import app.action.Command

class ContainerProfile : ContainerUser() {
    var saveField: Command? = null
    var cancelField: Command? = null
    var privacyField: Command? = null
    /**
     * Each field is a separate command, null until assigned.
     */
    var termsField: Command? = null
    var saveCommand: Command?
        get() = saveField
        set(value) { saveField = value }
    var doneCommand: Command?
        get() = cancelField
        set(value) { cancelField = value }
    var privacyCommand: Command?
        get() = privacyField
        set(value) { privacyField = value }
    var termsCommand: Command?
        get() = termsField
        set(value) { termsField = value }

}
