package com.alsator.template.valueObjects

class ContainerChatbotChat : ContainerChat() {
    var conversation: ContainerChatbot.Conversation? = null

    /**
     * LinkedHashSet keeps insertion order and drops a participant already present by equality.
     */
    val participants: LinkedHashSet<ContainerUser> = LinkedHashSet()

}
