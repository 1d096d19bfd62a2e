/*
 * Appends the text's alphanumeric payload to bits; charCount gives the character count field's
 * value.
 */
package qrmatrix

import bits.BitArray
import qrspec.ModeIndicator

/**
 * Characters of the 45-character set in pairs, 45 * first + second in 11 bits; a last single
 * character takes 6 bits.
 */
class AlphanumericEncoder(private val text: String) : QrSegmentEncoder(ModeIndicator.Mode.ALPHANUMERIC) {
    override fun charCount(): Int = text.length

    override fun encode(bits: BitArray) {
        for (start in text.indices step 2) {
            val first = CHARSET.indexOf(text[start])

            if (start + 1 < text.length) {
                // For example "AB": A is index 10 and B is 11, giving 10 * 45 + 11 = 461 in 11
                // bits.
                bits.appendBits(first * 45 + CHARSET.indexOf(text[start + 1]), 11)
            } else {
                bits.appendBits(first, 6)
            }
        }
    }

    companion object {
        private const val CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"
    }
}
