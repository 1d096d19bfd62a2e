/*
 * A set of recommendation tiles, each a link with an optional validity window of parsed dates.
 */
package com.alsator.template.valueObjects

import app.model.Container
import app.model.ParsedDate

class ContainerRecommendations : Container() {
    val tiles: ArrayList<Tile> = ArrayList()

    class Tile : ContainerLink() {
        var validFrom: ParsedDate? = null
        var validTo: ParsedDate? = null

    }
}
