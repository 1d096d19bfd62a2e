/*
 * A chat message extended with question and response commands, the chatbot answer it belongs to
 * and an automatic flag.
 */
package com.alsator.template.valueObjects

import app.action.Command

class ContainerChatbotMessage : ContainerChatMessage() {
    var question: Command? = null
    var response: Command? = null
    var answer: ContainerChatbot.Answer? = null
    var automatic: Boolean = false

}
