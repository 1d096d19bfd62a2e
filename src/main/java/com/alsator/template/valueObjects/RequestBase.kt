/*
 * response is lateinit, so reading it before a reply is set throws; owner may be any object.
 */
package com.alsator.template.valueObjects

import ftcore.FTMessage
import ftcore.FTResponse

/**
 * A request queued on the model; its reply is set when it comes back.
 */
open class RequestBase : FTMessage() {
    var owner: Any? = null
    lateinit var response: FTResponse
}
