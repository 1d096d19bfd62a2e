/*
 * A request that carries an identifier, with nested responses for the session list and for one
 * session.
 */
package com.alsator.template.valueObjects

import app.response.ResponseBase
import ftcore.FTResponse

class RequestSessions : RequestBase() {
    class ResponseSessions : FTResponse() {
    }

    class ResponseSession : ResponseBase() {
    }

    var identifier: String? = null

}
