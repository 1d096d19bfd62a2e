/*
 * Produces a block's error correction codewords: the data polynomial, shifted by the codeword
 * count, is divided by a generator in remainder, using GaloisField's log and exp tables.
 */
package qrmatrix

/**
 * A polynomial over GF(256), coefficients from the highest degree down. Leading zeros are
 * dropped and shift zeros appended, so the value is multiplied by x^shift.
 */
class Polynomial(coefficients: IntArray, shift: Int) {
    val coefficients: IntArray

    init {
        var start = 0

        // For example [0, 5, 3] with shift 2 becomes [5, 3, 0, 0].
        while (start < coefficients.size && coefficients[start] == 0) start++

        this.coefficients = coefficients.copyOfRange(start, coefficients.size).copyOf(coefficients.size - start + shift)
    }

    /**
     * The remainder of this polynomial divided by divisor (long division): with the data times
     * x^n and the generator it gives the n error correction codewords.
     */
    fun remainder(divisor: Polynomial): Polynomial {
        val rest = coefficients.copyOf()
        val lead = divisor.coefficients[0]

        for (i in 0..rest.size - divisor.coefficients.size) {
            if (rest[i] == 0) continue

            // Adding 255 keeps the exponent non-negative, and the log difference makes the leading
            // term cancel.
            val ratio = GaloisField.logTable[rest[i]] + 255 - GaloisField.logTable[lead]

            for (j in divisor.coefficients.indices) {
                if (divisor.coefficients[j] != 0) {
                    rest[i + j] = rest[i + j] xor GaloisField.exp(GaloisField.logTable[divisor.coefficients[j]] + ratio)
                }
            }
        }

        // Keeps the last divisor size - 1 coefficients, which is the degree range a remainder can
        // have.
        return Polynomial(rest.copyOfRange(maxOf(0, rest.size - divisor.coefficients.size + 1), rest.size), 0)
    }
}
