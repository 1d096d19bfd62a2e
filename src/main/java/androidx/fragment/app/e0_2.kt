package androidx.fragment.app

/**
 * The position of an enum constant given by its code: codes start at 1.
 */
object e0_2 {
    @JvmStatic
    fun b(code: Int): Int = code - 1
}
