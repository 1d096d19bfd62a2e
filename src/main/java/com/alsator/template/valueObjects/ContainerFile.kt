package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container
import ftcore.valueObjects.FTResponseResource
import java.io.File

class ContainerFile : Container() {
    var original: Command? = null
    var preview: Command? = null
    var fileName: String? = null
    var pixelWidth: Int? = null
    var pixelHeight: Int? = null
    /**
     * status starts at 1 and kind is fixed at 1.
     */
    var status: Int = 1
    var duration: Int? = null
    val kind: Int = 1
    var localFile: File? = null
    var cacheFile: File? = null
    var resource: FTResponseResource? = null

    /**
     * Reports a change under the property name "state" to observers.
     */
    fun setState(value: Int) {
        notifyChange(null, null, "state")
    }
}
