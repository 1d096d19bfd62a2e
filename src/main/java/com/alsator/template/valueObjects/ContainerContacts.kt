package com.alsator.template.valueObjects

/** The user's confirmed contacts. */
class ContainerContacts : ContainerList()
