/*
 * Adds no fields; the nested ResponseAttendees adds nothing to FTResponse.
 */
package com.alsator.template.valueObjects

import ftcore.FTResponse

class RequestAttendees : RequestBase() {
    class ResponseAttendees : FTResponse()
}
