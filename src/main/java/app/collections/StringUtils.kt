package app.collections

/**
 * Null-safe string helpers. normalize, trimToNull and their kin trim a value and give null for an
 * empty result.
 */
object StringUtils {
    fun isEmpty(value: Any?): Boolean = value == null || value.toString().isEmpty()
    fun isBlank(value: CharSequence?): Boolean = value == null || value.isBlank()
    fun isNullOrBlank(value: CharSequence?): Boolean = isBlank(value)

    fun trim(value: String?): String? = value?.trim()
    fun trimmed(value: String?): String? = trim(value)
    fun clean(value: String?): String? = trim(value)

    fun normalize(value: String?): String? = value?.trim()?.ifEmpty { null }
    fun trimOrNull(value: String?): String? = normalize(value)
    fun trimToNull(value: String?): String? = normalize(value)

    fun nullIfEmpty(value: String?): String? = value?.ifEmpty { null }
    fun nullIfBlank(value: String?): String? = if (isBlank(value)) null else value
}
