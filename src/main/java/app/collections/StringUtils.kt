/*
 * Null-tolerant checks and conversions on strings.
 */
package app.collections

/**
 * Null-safe string helpers. normalize trims a value and gives null for an empty result.
 */
object StringUtils {
    /**
     * Any value is empty when its text form is empty.
     */
    fun isEmpty(value: Any?): Boolean = value == null || value.toString().isEmpty()
    fun isBlank(value: CharSequence?): Boolean = value == null || value.isBlank()

    fun trim(value: String?): String? = value?.trim()

    fun normalize(value: String?): String? = value?.trim()?.ifEmpty { null }

    fun nullIfEmpty(value: String?): String? = value?.ifEmpty { null }
    /**
     * Null or whitespace only gives null: "  " becomes null, while " a " stays as it is.
     */
    fun nullIfBlank(value: String?): String? = if (isBlank(value)) null else value
}
