/*
 * Builds the exp and log tables of GF(256) on first use, so that Polynomial can multiply by adding
 * logs.
 */
package qrmatrix

/**
 * GF(256) with the primitive polynomial x^8 + x^4 + x^3 + x^2 + 1 (0x11D) and generator 2.
 */
object GaloisField {
    private val expTable = IntArray(255)

    /**
     * The power of 2 that gives each non-zero value.
     */
    val logTable = IntArray(256)

    init {
        var value = 1

        for (i in 0 until 255) {
            expTable[i] = value
            logTable[value] = i

            value = value shl 1

            // Reduces by the field polynomial on overflow: 128 shl 1 is 256, and 256 xor 0x11D is
            // 29.
            if (value >= 256) value = value xor 0x11D
        }
    }

    /**
     * 2 to the power n, for any n >= 0 (sums of two logs reach 508).
     */
    fun exp(n: Int): Int = expTable[n % 255]
}
