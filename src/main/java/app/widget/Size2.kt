/*
 * An integer size compared by width and height, which also form its hash, and only height can
 * change after construction.
 */
package app.widget

class Size2(val width: Int, var height: Int) {
    constructor() : this(0, 0)

    override fun equals(other: Any?): Boolean {
        if (other !is Size2) {
            return false
        }

        return other.width == this.width && other.height == this.height
    }

    override fun hashCode(): Int {
        return "$width:$height".hashCode()
    }
}
