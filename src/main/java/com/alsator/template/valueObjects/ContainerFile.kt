/*
 * Holds the state of one file transfer: its commands, name, pixel size, duration, local and cache
 * files and the server resource.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container
import ftcore.valueObjects.FTResponseResource
import java.io.File

class ContainerFile : Container() {
    var uploadCommand: Command? = null
    var completedCommand: Command? = null
    var fileName: String? = null
    var pixelWidth: Int? = null
    var pixelHeight: Int? = null
    var status: Int = 1
    var duration: Int? = null
    /**
     * Fixed at 1 for every instance, since it is a val with no setter.
     */
    val kind: Int = 1
    var localFile: File? = null
    var cacheFile: File? = null
    var resource: FTResponseResource? = null
    var openCommand: Command? = null
    /**
     * An alias that reads the inherited cancelCommand.
     */
    val unloadCommand get() = cancelCommand

    /**
     * 1 started, 2 loading, 3 done, 4 failed; each change is reported under the property name
     * "state" to observers.
     */
    var state: Int = 0
        set(value) {
            // The field is assigned before notifyChange runs, so observers that read state on
            // notification see the new value.
            field = value
            notifyChange(null, null, "state")
        }
}
