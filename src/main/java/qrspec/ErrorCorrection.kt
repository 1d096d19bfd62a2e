/*
 * Supplies the error correction levels and mask references together with their format information
 * values.
 */
package qrspec

object ErrorCorrection {
    /**
     * In table row order: the ordinal is the level's row within a version.
     */
    enum class Level { LOW, MEDIUM, QUARTILE, HIGH }

    /**
     * The ordinal is the mask pattern reference written into the format information.
     */
    enum class Mask {
        /**
         * MODULUS_ZERO through MODULUS_SEVEN have ordinals 0 to 7, the three-bit mask reference.
         */
        MODULUS_ZERO, MODULUS_ONE, MODULUS_TWO, MODULUS_THREE,
        MODULUS_FOUR, MODULUS_FIVE, MODULUS_SIX, MODULUS_SEVEN,
    }

    /**
     * The two-bit level code of the format information: L 01, M 00, Q 11, H 10.
     */
    fun bits(level: Level): Int = when (level) {
        // The codes do not follow ordinal order: LOW, ordinal 0, has the code 1.
        Level.LOW -> 1
        Level.MEDIUM -> 0
        Level.QUARTILE -> 3
        Level.HIGH -> 2
    }

    /**
     * The highest version; every level goes up to 40.
     */
    fun versionLimit(level: Level): Int = 40
}
