/*
 * Appends the digit groups to bits; charCount is the number of digits.
 */
package qrmatrix

import bits.BitArray
import qrspec.ModeIndicator

/**
 * Digits in groups of three (10 bits); a last group of two takes 7 bits, of one 4 bits.
 */
class NumericEncoder(private val text: String) : QrSegmentEncoder(ModeIndicator.Mode.NUMERIC) {
    override fun charCount(): Int = text.length

    override fun encode(bits: BitArray) {
        for (start in text.indices step 3) {
            val group = text.substring(start, minOf(start + 3, text.length))

            // The width is length * 3 + 1, so "12345" writes 123 in 10 bits and 45 in 7 bits.
            bits.appendBits(group.toInt(), group.length * 3 + 1)
        }
    }
}
