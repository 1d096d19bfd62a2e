/*
 * Ties a language node to its chatbot and its photobooth, both of which are nullable.
 */
package com.alsator.template.valueObjects

import app.model.Container

class ContainerLanguage : Container() {
    var chatbot: ContainerChatbot? = null
    var photobooth: ContainerPhotobooth? = null

}
