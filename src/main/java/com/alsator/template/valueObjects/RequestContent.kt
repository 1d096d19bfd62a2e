package com.alsator.template.valueObjects

import ftcore.FTResponse
import java.io.File

/**
 * The content package: first its timestamp, then, as a file request, the package itself.
 */
class RequestContent : RequestFile() {
    var file: File?
        get() = localFile
        set(value) {
            localFile = value
        }

    class ResponseContent : FTResponse()
}
