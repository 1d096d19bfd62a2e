package com.alsator.template.valueObjects

/**
 * count starts at 1, not 0; title stays null until assigned.
 */
open class ContainerAttendees : ContainerFolder() {
    var count: Int = 1
    /** The search term, null for none. */
    var filter: String? = null

}
