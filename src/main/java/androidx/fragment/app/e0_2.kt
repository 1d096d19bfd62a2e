package androidx.fragment.app

/** The app's own helper: the ordinal of a 1-based code. */
object e0_2 {
    fun b(code: Int): Int = code - 1
}
