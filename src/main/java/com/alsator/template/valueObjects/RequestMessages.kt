/*
 * Wraps a messages request and exposes its Message value as a typed ResponseMessage. Every getter
 * reads the underlying response data on each access, and nothing is cached.
 */
package com.alsator.template.valueObjects

import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource

class RequestMessages : RequestBase() {
    val message: ResponseMessage?
        get() {
            val messageData = getValue("Message")
            // A missing value, or one of another type, gives null instead of throwing.
            return if (messageData is ResponseMessage) messageData else null
        }

    class ResponseMessages : FTResponse() {
    }

    class ResponseMessage : FTResponse() {
        /**
         * Applies the same type check as message, so a value that is not a resource gives null.
         */
        val resource: FTResponseResource?
            get() {
                val resourceData = getValue("Resource")
                return if (resourceData is FTResponseResource) resourceData else null
            }

        val identifier: String?
            get() {
                return getString("Identifier")
            }

        val receiver: String?
            get() {
                return getString("Receiver")
            }

        /**
         * The sender comes back as an integer, while the receiver is a string.
         */
        val sender: Int?
            get() {
                return getInteger("Sender")
            }
    }
}
