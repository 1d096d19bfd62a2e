/*
 * Holds one message: command slots for its rendered parts, the sender and receiver, the send time,
 * the raw text and display flags. extras keeps insertion order, order starts at 1, and priority
 * and category start at 0.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container
import java.util.Date

open class ContainerMessage : Container() {
    var avatar: Command? = null
    var body: Command? = null
    var footer: Command? = null
    var subject: Command? = null
    var caption: Command? = null
    var note: Command? = null
    var label: Command? = null
    var link: Command? = null
    var sender: ContainerUser? = null
    var receiver: ContainerUser? = null
    var sentAt: Date? = null
    var text: String? = null

    val extras: LinkedHashMap<String, String> = LinkedHashMap()
    var read: Boolean = false
    var priority: Int = 0
    var pinned: Boolean = false
    var category: Int = 0
    var order: Int = 1

}
