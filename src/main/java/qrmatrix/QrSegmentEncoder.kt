/*
 * The base that each mode's encoder extends: mode gives the indicator, charCount the count field,
 * and encode appends the payload bits.
 */
package qrmatrix

import bits.BitArray
import qrspec.ModeIndicator

/**
 * The payload of one segment; the mode indicator and the character count are written by the
 * caller.
 */
abstract class QrSegmentEncoder(val mode: ModeIndicator.Mode) {
    /**
     * The value of the character count field: characters, or bytes in byte mode.
     */
    abstract fun charCount(): Int

    abstract fun encode(bits: BitArray)
}
