package com.alsator.template.valueObjects

import app.action.Command
import app.model.Container

class Navigation : Container() {
    var current: Container? = null
    var items: MutableList<Container> = ArrayList()
    /**
     * Keyed by Container, so lookups depend on Container equality and hashing.
     */
    var titles: MutableMap<Container, String> = LinkedHashMap()
    val tabs: List<Container> get() = items
    val tabSelected: Container? get() = current
    val tabsBadges: Map<Container, String> get() = titles
    val delegate: Command? get() = dispatchCommand
    val navigateCommand: Command? get() = dispatchCommand

    // TabBarView's names: the tabs, the selected tab, the badge texts, and the command a tab tap
    // dispatches.
    val tabs: List<Container> get() = items
    val tabSelected: Container? get() = current
    val tabsBadges: Map<Container, String> get() = titles
    val delegate get() = dispatchCommand
}
