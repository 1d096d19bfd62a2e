package app.widget

class Bounds(var left: Int, var top: Int, val right: Int, val bottom: Int) {
    constructor() : this(0, 0, 0, 0)

    override fun equals(other: Any?): Boolean {
        if (other !is Bounds) {
            return false
        }

        return other.left == this.left && other.top == this.top &&
                other.right == this.right && other.bottom == this.bottom
    }

    override fun hashCode(): Int {
        // Hashes "left:top:right:bottom", consistent with equals. Only left and top are mutable,
        // and changing them changes the hash.
        return "$left:$top:$right:$bottom".hashCode()
    }
}
