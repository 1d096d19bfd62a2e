/*
 * Base for list screens, holding the entries, a load-state icon that starts at Unknown, an
 * optional empty-state text and an untyped source object.
 */
package com.alsator.template.valueObjects

import app.model.Container
import app.ui.theme.IconFont

open class ContainerList : Container() {
    var entries: List<Container> = emptyList()
    var loadState: IconFont.IconType = IconFont.IconType.Unknown
    var emptyText: String? = null
    var source: Any? = null

}
