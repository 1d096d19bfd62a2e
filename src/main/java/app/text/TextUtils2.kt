package app.text

object TextUtils2 {
    fun contains(text: String, part: String): Boolean = text.contains(part)
    fun replace(text: String, old: String, new: String): String = text.replace(old, new)
}
