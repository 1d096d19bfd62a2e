/*
 * A folder of sessions with a view mode that defaults to 1.
 */
package com.alsator.template.valueObjects

class ContainerSessions : ContainerFolder() {
    var viewMode: Int = 1

}
