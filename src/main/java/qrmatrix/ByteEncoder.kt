/*
 * Writes each UTF-8 byte of the text as 8 bits, masked to 0..255, so "é", two bytes, gives a count
 * of 2 and 16 bits.
 */
package qrmatrix

import bits.BitArray
import qrspec.ModeIndicator

/**
 * The text's UTF-8 bytes, 8 bits each.
 */
class ByteEncoder(text: String) : QrSegmentEncoder(ModeIndicator.Mode.BYTE) {
    private val bytes = text.toByteArray(Charsets.UTF_8)

    override fun charCount(): Int = bytes.size

    override fun encode(bits: BitArray) {
        for (byte in bytes) bits.appendBits(byte.toInt() and 0xff, 8)
    }
}
