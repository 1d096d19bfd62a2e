package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class ContainerPhotoboothShare(file: ContainerFile) : Container() {
    var shareButton: Command? = null

    init {
        // The inherited file is set to the shared file at construction.
        this.file = file
    }
}
