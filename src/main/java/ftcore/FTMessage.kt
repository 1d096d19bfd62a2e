/*
 * Stores every attribute in one insertion-ordered map that the serializer writes and fills
 * directly. The many put and get names are aliases over that map. Typed getters convert on read,
 * so a Double read from JSON comes back as an Int when asked for one.
 */
package ftcore

import app.data.ObservableBase

/**
 * A message to or from the server: a type name and a map of attributes. Setters take the value
 * first and the key second; numbers read from JSON arrive as Double and the typed getters convert.
 */
open class FTMessage : ObservableBase() {
    /**
     * LinkedHashMap iterates in insertion order, so attributes are encoded in the order they were
     * put.
     */
    val attributes: MutableMap<String, Any?> = LinkedHashMap()
    private var type: String? = null

    /** The type name sent to the server: the one set, else the simple class name. */
    val typeName: String get() = type ?: javaClass.simpleName

    fun setType(type: String) {
        this.type = type
    }

    /**
     * A null value is stored under its key rather than removed, so the encoder writes it as JSON
     * null.
     */
    fun put(value: Any?, key: String) {
        attributes[key] = value
    }

    fun setValue(value: Any?, key: String) = put(value, key)
    fun setProperty(value: Any?, key: String) = put(value, key)
    fun withParameter(value: Any?, key: String) = put(value, key)
    fun putDouble(value: Double?, key: String) = put(value, key)

    fun get(key: String): Any? = attributes[key]
    fun getValue(key: String): Any? = attributes[key]
    fun getProperty(key: String): Any? = attributes[key]
    fun getRawValue(key: String): Any? = attributes[key]
    fun getAttribute(key: String): Any? = attributes[key]
    fun getParameter(key: String): Any? = attributes[key]

    /**
     * toString of a number read from JSON gives "5.0" for 5.
     */
    fun getString(key: String): String? = attributes[key]?.toString()
    /**
     * Non-numbers give null; a Double of 3.7 truncates to 3.
     */
    fun getInteger(key: String): Int? = (attributes[key] as? Number)?.toInt()
    fun getInt(key: String): Int? = getInteger(key)
    fun getNumber(key: String): Int? = getInteger(key)
    fun getDouble(key: String): Double? = (attributes[key] as? Number)?.toDouble()
    /**
     * Only a stored Boolean true counts; the string "true" or the number 1 gives false.
     */
    fun getBoolean(key: String): Boolean = attributes[key] == true
}
