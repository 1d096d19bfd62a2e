package androidx.fragment.app

/** The app's own helper: a tracking action's code as stored. */
object d0_2 {
    fun a(code: Int): Int = code
}
