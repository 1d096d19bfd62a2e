package com.alsator.template.valueObjects

class ContainerChatbotChat : ContainerChat() {
    var conversation: ContainerChatbot.Conversation? = null

    /**
     * LinkedHashSet keeps insertion order and drops a participant already present by equality.
     */
    val participants: LinkedHashSet<String> = LinkedHashSet()

    // The session's identifier; the name shown is the node's title.
    var sessionId: String? = null
    var isChatbot = false
    var isLocal = false

}
