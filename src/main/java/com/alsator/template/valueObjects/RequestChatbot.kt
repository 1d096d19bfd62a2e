/*
 * A request type that groups the chatbot responses. The session and answer responses each carry a
 * nullable identifier.
 */
package com.alsator.template.valueObjects

import app.response.ResponseBase
import ftcore.FTResponse

class RequestChatbot : RequestBase() {
    class ResponseChatbot : FTResponse() {
    }
    class ResponseChatbotSession : ResponseBase() {
        var identifier: String? = null
    }
    class ResponseChatbotAnswer : ResponseBase() {
        var identifier: String? = null
    }
}
