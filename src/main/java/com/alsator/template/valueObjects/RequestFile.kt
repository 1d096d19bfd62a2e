/*
 * A base for requests that holds the local and cache files of a transfer.
 */
package com.alsator.template.valueObjects

import java.io.File

open class RequestFile : RequestBase() {
    var localFile: File? = null
    var cacheFile: File? = null

}
