package com.alsator.template.valueObjects

import app.model.Container

class Navigation : Container() {
    var tabSelected: Container? = null
    var tabs: List<Container> = ArrayList()
    /**
     * The badge texts. Keyed by Container, so lookups depend on Container equality and hashing.
     */
    var tabsBadges: MutableMap<Container, String> = LinkedHashMap()

}
