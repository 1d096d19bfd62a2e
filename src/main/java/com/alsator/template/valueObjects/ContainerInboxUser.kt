/*
 * A user extended with the last message and an unread count that starts at 0.
 */
package com.alsator.template.valueObjects

class ContainerInboxUser : ContainerUser() {
    var lastMessage: ContainerMessage? = null
    var unreadCount: Int = 0

}
