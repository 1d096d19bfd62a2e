package app.container

/** A version such as 1.0.0.4, as its numbers; null for a missing or malformed one. */
class ApplicationVersion(val parts: List<Int>) {
    companion object {
        fun parse(version: String?): ApplicationVersion? {
            // The return inside map leaves parse itself, because map is inline.
            val parts = version?.split(".")?.map { it.toIntOrNull() ?: return null } ?: return null
            return ApplicationVersion(parts)
        }
    }
}
