package com.alsator.template.valueObjects

import app.model.Container

/**
 * A web page given by its url, with an embedded flag and optional inline content.
 */
class ContainerWebsite : Container() {
    var url: String? = null
    var embedded: Boolean = false
    var content: String? = null

}
