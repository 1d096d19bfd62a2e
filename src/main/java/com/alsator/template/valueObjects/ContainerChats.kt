package com.alsator.template.valueObjects

/** The list of users to start a chat with. */
class ContainerChats : ContainerAttendees()
