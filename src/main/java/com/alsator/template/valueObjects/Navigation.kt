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

    // TabBarView's names: the tabs, the selected tab, the badge texts, and the command a tab tap
    // dispatches.
    val tabs: List<Container> get() = items
    val tabSelected: Container? get() = current
    val tabsBadges: Map<Container, String> get() = titles
    val delegate get() = dispatchCommand
}
