/*
 * A message list scoped to a user, with unread and archived flags, a search filter and an optional
 * attachment file.
 */
package com.alsator.template.valueObjects

import app.action.Command

open class ContainerMessages : ContainerList() {
    var header: Command? = null
    var user: ContainerUser? = null
    var unread: Boolean = false
    var archived: Boolean = false
    var filter: String? = null
    var attachment: ContainerFile? = null

}
