package com.alsator.template.valueObjects

/** A user listed among the attendees. */
open class ContainerAttendee : ContainerUser()
