/*
 * Inherits all behavior from RequestFile; the nested ResponseContent adds nothing to FTResponse.
 */
package com.alsator.template.valueObjects

import ftcore.FTResponse

/**
 * The content package: first its timestamp, then, as a file request, the package itself.
 */
class RequestContent : RequestFile() {
    class ResponseContent : FTResponse()
}
