/*
 * Reads the user, and that user's photo, from a request's values by key. Each value is cast with
 * as?, so a missing or differently typed value yields null.
 */
package com.alsator.template.valueObjects

import app.response.ResponseBase
import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource

open class RequestUser : RequestBase() {
    class ResponseUser : FTResponse() {
        fun photo(): FTResponseResource? {
            return getValue("Photo") as? FTResponseResource
        }

        val resource: FTResponseResource? get() = photo()
    }

    fun user(): ResponseUser? {
        return getValue("User") as? ResponseUser
    }

    class ResponseProject : ResponseBase()
    class ResponseMetadata : ResponseBase()
    class ResponseQuestion : ResponseBase()
    class ResponseQuestionAnswer : ResponseBase()
}
