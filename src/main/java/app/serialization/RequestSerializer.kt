/*
 * Decoding walks the parsed JSON tree recursively. It builds plain maps and lists, and asks the
 * delegate for a message object whenever an object carries "Type". Encoding walks messages, maps
 * and iterables the other way. Replies with typed objects need a delegate set beforehand, or those
 * objects decode to null.
 */
package app.serialization

import app.json.JsonFormatter
import ftcore.FTMessage
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Turns messages into JSON and replies back into messages. A message is an object holding its
 * type name under "Type" plus its attributes; an object without "Type" is a plain map, an array
 * a list, and every number is read as a Double.
 */
class RequestSerializer {
    /** Gives the empty message for a reply's type name, or null for an unknown name. */
    interface Delegate {
        fun createResponse(type: String?): FTMessage?
    }

    private var delegate: Delegate? = null
    val encoder = JsonFormatter()

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    /** Decodes a reply body; null when it is not JSON. */
    fun createResponse(body: String): Any? {
        return try {
            // nextValue reads only the first value, so any text after it is ignored; a bare number
            // body such as 5 decodes to 5.0.
            decode(JSONTokener(body).nextValue())
        } catch (e: Exception) {
            null
        }
    }

    private fun decode(value: Any?): Any? {
        return when (value) {
            // JSON null becomes Kotlin null, so the key is still stored with a null value.
            null, JSONObject.NULL -> null
            is Number -> value.toDouble()
            is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
            is JSONObject -> {
                // LinkedHashMap keeps the JSON key order; "Type" is left out because it selects
                // the message class.
                val attributes = LinkedHashMap<String, Any?>()
                for (key in value.keys()) {
                    if (key != "Type") attributes[key] = decode(value.get(key))
                }
                if (!value.has("Type")) return attributes
                // An unknown type name makes the whole object null, and the parent stores null in
                // its place, nested values included.
                val message = delegate?.createResponse(value.optString("Type")) ?: return null
                // Attributes are decoded before the message is created, so nested messages exist
                // before their parent.
                message.attributes.putAll(attributes)
                message
            }
            else -> value
        }
    }

    companion object {
        /** The message as JSON objects and arrays, its nested messages included. */
        @JvmStatic
        fun wrap(message: FTMessage): Any = encode(message)!!

        private fun encode(value: Any?): Any? {
            return when (value) {
                // JSONObject.put with null would drop the key, so null becomes JSONObject.NULL to
                // keep it.
                null -> JSONObject.NULL
                is FTMessage -> {
                    val json = JSONObject()
                    json.put("Type", value.typeName)
                    for ((key, item) in value.attributes) json.put(key, encode(item))
                    json
                }
                is Map<*, *> -> {
                    val json = JSONObject()
                    // Keys are written with toString, so a key of 1 becomes "1".
                    for ((key, item) in value) json.put(key.toString(), encode(item))
                    json
                }
                is Iterable<*> -> JSONArray().also { array -> value.forEach { array.put(encode(it)) } }
                else -> JSONObject.wrap(value)
            }
        }
    }
}
