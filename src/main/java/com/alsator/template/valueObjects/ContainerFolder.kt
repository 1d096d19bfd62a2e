package com.alsator.template.valueObjects

/** A folder of the content: a list whose entries are its children. */
open class ContainerFolder : ContainerList()
