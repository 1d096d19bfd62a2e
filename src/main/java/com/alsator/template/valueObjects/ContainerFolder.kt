package com.alsator.template.valueObjects

import app.model.Container

/** A folder of the content: a list whose entries are its children. */
open class ContainerFolder : ContainerList() {
    var items: List<Container>
        get() = entries
        set(value) { entries = value }
}
