/*
 * A session folder with header and footer commands, speakers, rooms, start and end times, a live
 * flag and topics. The lists are vals, so they are filled in place and never replaced.
 */
package com.alsator.template.valueObjects

import app.action.Command
import app.model.ParsedDate

class ContainerSession : ContainerFolder() {
    var header: Command? = null
    var footer: Command? = null

    val speakers: ArrayList<ContainerUser> = ArrayList()
    val rooms: ArrayList<ContainerRoot> = ArrayList()
    var startsOn: ParsedDate? = null
    var endsOn: ParsedDate? = null

    var isLive: Boolean = false
    val topics: ArrayList<String> = ArrayList()

}
