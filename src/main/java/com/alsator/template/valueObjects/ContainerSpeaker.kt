/*
 * A user with a list of sessions; firstName reads the inherited title.
 */
package com.alsator.template.valueObjects

class ContainerSpeaker : ContainerUser() {
    val sessions: ArrayList<ContainerSession> = ArrayList()
    val firstName: String? get() = title

}
