package com.alsator.template.valueObjects

/**
 * isOwn marks the user's own message, shown on the right; it is apart from the node's hidden
 * flag, which keeps a container off the screen. It defaults to false.
 */
open class ContainerChatMessage : ContainerMessage() {
    var isOwn: Boolean = false

}
