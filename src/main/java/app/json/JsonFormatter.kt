/*
 * wrap passes JSON objects and arrays through unchanged, and toString writes them compactly.
 */
package app.json

import org.json.JSONObject

/**
 * Writes the JSON objects and arrays that RequestSerializer.wrap builds as text.
 */
class JsonFormatter {
    fun format(value: Any?): String = JSONObject.wrap(value).toString()
}
