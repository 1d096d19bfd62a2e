package com.alsator.template.valueObjects

/** The users who liked a message. */
class ContainerLikes : ContainerList()
