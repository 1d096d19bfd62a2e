/*
 * A list container that also carries a command for creating a post.
 */
package com.alsator.template.valueObjects

import app.action.Command

class ContainerFeed : ContainerList() {
    var createPost: Command? = null

}
