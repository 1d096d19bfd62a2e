package com.alsator.template.valueObjects

class ContainerChatbotChat : ContainerChat() {
    var title: String? = null
    var user: ContainerUser? = null
    var conversation: ContainerChatbot.Conversation? = null

    /**
     * LinkedHashSet keeps insertion order and drops a participant already present by equality.
     */
    val participants: LinkedHashSet<ContainerUser> = LinkedHashSet()

}
