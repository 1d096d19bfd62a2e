package com.alsator.template.valueObjects

/** A user listed among the people one can chat with. */
class ContainerChatUser : ContainerAttendee()
