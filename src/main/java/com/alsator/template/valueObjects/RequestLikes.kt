/*
 * A request that carries an identifier, with nested responses for the list of likes and for a
 * single like.
 */
package com.alsator.template.valueObjects

import app.response.ResponseBase
import ftcore.FTResponse

class RequestLikes : RequestBase() {
    class ResponseLikes : FTResponse() {
    }
    class ResponseLike : ResponseBase() {
    }

    var identifier: String? = null

}
