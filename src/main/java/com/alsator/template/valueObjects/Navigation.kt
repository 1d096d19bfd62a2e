package com.alsator.template.valueObjects

import app.model.Container

class Navigation : Container() {
    var current: Container? = null
    val navigateCommand get() = dispatchCommand
    var items: List<Container> = ArrayList()
    /**
     * Keyed by Container, so lookups depend on Container equality and hashing.
     */
    var titles: MutableMap<Container, String> = LinkedHashMap()

}
