/*
 * Two colour values, with byCode mapping each numeric code to its value.
 */
package app.inbox.text

enum class ColorCode(val code: Int) {
    //region Values
    Color1(6),
    Color2(7);
    //endregion

    companion object {
        val byCode = values().associateBy { it.code }
    }
}
