package x5

/** The app's own helper: whether a file name is a PNG image. */
object h_2 {
    fun f(path: String): Boolean = path.endsWith(".png")
}
