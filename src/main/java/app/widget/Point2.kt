/*
 * A mutable integer point whose equality and hash both use x and y, so changing either coordinate
 * changes its hash.
 */
package app.widget

class Point2(var x: Int, var y: Int) {
    constructor() : this(0, 0)

    override fun equals(other: Any?): Boolean {
        if (other !is Point2) {
            return false
        }

        return other.x == this.x && other.y == this.y
    }

    override fun hashCode(): Int {
        return "$x:$y".hashCode()
    }
}
