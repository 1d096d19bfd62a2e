/*
 * Prepares sample data with a test's own containers spliced in as plain text right before the
 * venue text, so they come first in the Info tab.
 */
package com.alsator.template

import java.io.File

/** The sample data with a test's own containers at the top of the Info tab, as the event's editors would add them. */
object InfoItems {
    fun data(folder: File, items: String): File {
        File("stubs/server/data").copyRecursively(folder, true)
        val xml = File(folder, "content/data.xml")
        xml.writeText(xml.readText().replace("<Container Type=\"Text\" Id=\"info-venue\"", "$items<Container Type=\"Text\" Id=\"info-venue\""))
        return folder
    }

    /**
     * The id is the title lowercased with spaces as hyphens: "Seller scan" gives seller-scan.
     */
    fun link(title: String, target: String) =
        "<Container Type=\"Link\" Id=\"${title.lowercase().replace(' ', '-')}\" Title=\"$title\"><Property Name=\"TargetName\" Value=\"$target\" /></Container>"
}
