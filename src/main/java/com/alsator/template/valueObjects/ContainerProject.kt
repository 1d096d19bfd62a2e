/*
 * Holds a project's name, location, date range and colour settings. update refills these from a
 * server response, and directory maps the project id to a folder on disk.
 */
package com.alsator.template.valueObjects

import app.collections.AppUtils
import app.inbox.text.ColorCode
import app.model.Container
import java.io.File
import java.util.Date

class ContainerProject : Container() {
    var name: String? = null
    var location: String? = null
    var startsOn: Date? = null
    var endsOn: Date? = null
    var settings: MutableMap<ColorCode, String> = LinkedHashMap()

    fun update(data: RequestUser.ResponseProject) {
        id = data.getInteger("Id")
        identifier = data.getString("Identifier")
        name = data.getString("Name")
        location = data.getString("Location")
        // the response sends seconds, Date expects milliseconds
        startsOn = if (data.getDouble("StartsOn") != null) Date((data.getDouble("StartsOn")!! * 1000).toLong()) else null
        // Uses the same conversion as startsOn; for example, 1.5 seconds becomes Date(1500).
        endsOn = if (data.getDouble("EndsOn") != null) Date((data.getDouble("EndsOn")!! * 1000).toLong()) else null
        // The map is cleared first, so settings missing from the response do not survive, and a
        // Settings value that is not a map leaves it empty.
        settings.clear()
        val settingEntries = data.getValue("Settings")
        if (settingEntries is Map<*, *>) {
            for (setting in settingEntries) {
                if (setting.value is String) {
                    // The key must be a String holding an integer, or the cast or toInt throws.
                    // Codes that ColorCode.byCode does not know are dropped.
                    val colorCode = ColorCode.byCode[(setting.key as String).toInt()]
                    if (colorCode != null)
                        settings[colorCode] = setting.value as String
                }
            }
        }
    }

    val directory: File get() {
        val projectsDirectory = AppUtils.directoryProjects
        // A null id maps to the folder "0"; an id of 42 gives folder 42 under directoryProjects.
        val directoryName = id?.toString() ?: "0"
        return File(projectsDirectory, directoryName)
    }
}
