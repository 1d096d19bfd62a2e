package com.alsator.template.valueObjects

/** The projects to choose from after login. */
class ContainerProjects : ContainerList()
