/*
 * A request type that nests the response for the contacts list and the response for a single
 * contact.
 */
package com.alsator.template.valueObjects

import app.response.ResponseBase
import ftcore.FTResponse

class RequestContacts : RequestBase() {
    class ResponseContacts : FTResponse() {
    }
    class ResponseContact : ResponseBase() {
    }
}
