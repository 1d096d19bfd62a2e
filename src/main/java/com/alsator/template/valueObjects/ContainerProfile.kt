/*
 * A user extended with save, done, privacy and terms commands.
 */
package com.alsator.template.valueObjects

import app.action.Command

class ContainerProfile : ContainerUser() {
    var saveCommand: Command? = null
    var doneCommand: Command? = null
    var privacyCommand: Command? = null
    var termsCommand: Command? = null

}
