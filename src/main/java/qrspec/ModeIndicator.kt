/*
 * Maps each segment mode to its 4-bit indicator: numeric 0001, alphanumeric 0010, byte 0100.
 */
package qrspec

object ModeIndicator {
    /**
     * The ordinal is the column of QrTables.capacities.
     */
    enum class Mode { NUMERIC, ALPHANUMERIC, BYTE }

    /**
     * The 4-bit mode indicator that starts a segment.
     */
    fun of(mode: Mode): Int = when (mode) {
        Mode.NUMERIC -> 1
        Mode.ALPHANUMERIC -> 2
        Mode.BYTE -> 4
    }
}
