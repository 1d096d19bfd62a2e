/*
 * Sent as RequestPictures unless setType changes it; ResponsePictures adds nothing to FTResponse.
 */
package com.alsator.template.valueObjects

import ftcore.FTResponse

class RequestPictures : RequestBase() {
    class ResponsePictures : FTResponse()
}
