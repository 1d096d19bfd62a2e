/*
 * Reads and writes a reply's Status and Error attributes through FTMessage's getters and put;
 * code, statusCode and setCode all reach the same Status value.
 */
package ftcore

/**
 * A reply: its attributes plus the status (0 or absent is success) and an optional error.
 */
open class FTResponse : FTMessage() {
    fun getStatus(): Int? = getInteger("Status")

    fun setStatus(status: Int?) = put(status, "Status")

    fun code(): Int? = getStatus()
    fun statusCode(): Int? = getStatus()
    val statusCode: Int? get() = getStatus()
    fun setCode(code: Int?) = setStatus(code)

    fun getError(): Any? = get("Error")

    fun setError(error: Any?) = put(error, "Error")
}
