package com.alsator.template.valueObjects

/** The notifications folder of the content. */
class ContainerNotifications : ContainerList()
