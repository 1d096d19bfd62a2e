/*
 * A list container with a header command, a language and the index of the selected tab, which
 * starts at 0.
 */
package com.alsator.template.valueObjects

import app.action.Command

class ContainerHome : ContainerList() {
    var header: Command? = null
    var language: ContainerLanguage? = null
    var selectedTab: Int = 0

}
