/*
 * Models a chatbot as conversations that hold messages, which in turn hold answers. Each child can
 * point back at its parent through a nullable field. The lists and the back-references are
 * separate fields, so linking a child means setting both.
 */
package com.alsator.template.valueObjects

import app.model.Container
import app.model.ParsedDate

class ContainerChatbot : Container() {
    val conversations: ArrayList<Conversation> = ArrayList()

    class Conversation : Container() {
        var triggeredAfter: ParsedDate? = null
        var triggeredUntil: ParsedDate? = null
        var finished: Boolean = false
        var paused: Boolean = false

        val messages: ArrayList<Message> = ArrayList()

    }
    class Message : ContainerLink() {
        var conversation: Conversation? = null

        val answers: ArrayList<Answer> = ArrayList()

    }
    class Answer(val type: Int) : ContainerLink() {
        var message: Message? = null

    }
}
