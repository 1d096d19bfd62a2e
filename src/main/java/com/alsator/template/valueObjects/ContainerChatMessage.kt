package com.alsator.template.valueObjects

/**
 * hidden defaults to false, so messages are visible unless flagged.
 */
open class ContainerChatMessage : ContainerMessage() {

}
