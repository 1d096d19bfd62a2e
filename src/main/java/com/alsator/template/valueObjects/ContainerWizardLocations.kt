package com.alsator.template.valueObjects

/** The onboarding step of the locations. */
class ContainerWizardLocations : ContainerWizardBase()
