/*
 * An image extended with a nullable time at which it was taken.
 */
package com.alsator.template.valueObjects

import java.util.Date

class ContainerPicture : ContainerImage() {
    var takenAt: Date? = null

}
