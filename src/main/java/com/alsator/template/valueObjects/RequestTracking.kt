/*
 * identifier is a Kotlin field, not an attribute, so it is not serialized.
 */
package com.alsator.template.valueObjects

class RequestTracking : RequestBase() {
    var identifier: String? = null
}
