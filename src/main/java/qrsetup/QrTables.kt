/*
 * Derives the character capacities from BlockSpec.table on first use and lists the alignment
 * pattern centres. For each version, level and mode, it takes the data bits left after the 4-bit
 * mode indicator and the count field and turns them into characters using that mode's group
 * widths.
 */
package qrsetup

import qrmatrix.BlockSpec

object QrTables {
    /**
     * ISO/IEC 18004 Table 7, characters per version, level (L, M, Q, H) and mode (numeric,
     * alphanumeric, byte), from the data codewords of BlockSpec.table less the mode indicator and
     * the character count field.
     */
    val capacities = Array(40) { version ->
        // Width of the character count field per mode, in the order of the columns
        val countBits = when (version + 1) {
            in 1..9 -> intArrayOf(10, 9, 8)
            in 10..26 -> intArrayOf(12, 11, 16)
            else -> intArrayOf(14, 13, 16)
        }

        Array(4) { level ->
            val row = BlockSpec.table[version * 4 + level]
            // Counts the first group's data codewords; for six-entry rows the second group's are
            // added on the next line.
            var dataCodewords = row[0] * row[2]

            if (row.size == 6) dataCodewords += row[3] * row[5]

            IntArray(3) { mode ->
                val bits = dataCodewords * 8 - 4 - countBits[mode]

                when (mode) {
                    // For version 1 L, 19 codewords give 152 - 4 - 10 = 138 bits. That is 13
                    // groups of three, or 39 digits, and the 8 bits left fit two more digits in 7
                    // bits, for 41.
                    0 -> bits / 10 * 3 + (if (bits % 10 >= 7) 2 else if (bits % 10 >= 4) 1 else 0)
                    // Pairs take 11 bits and a single character 6: version 1 L has 139 bits, which
                    // hold 12 pairs (24 characters) with 7 bits left over for one more, for 25.
                    1 -> bits / 11 * 2 + (if (bits % 11 >= 6) 1 else 0)
                    else -> bits / 8
                }
            }
        }
    }

    /**
     * ISO/IEC 18004 Annex E, the row and column centres of the alignment patterns per version.
     */
    val alignmentPositions = arrayOf(
        intArrayOf(),
        intArrayOf(6, 18),
        intArrayOf(6, 22),
        intArrayOf(6, 26),
        intArrayOf(6, 30),
        intArrayOf(6, 34),
        intArrayOf(6, 22, 38),
        intArrayOf(6, 24, 42),
        intArrayOf(6, 26, 46),
        intArrayOf(6, 28, 50),
        intArrayOf(6, 30, 54),
        intArrayOf(6, 32, 58),
        intArrayOf(6, 34, 62),
        intArrayOf(6, 26, 46, 66),
        intArrayOf(6, 26, 48, 70),
        intArrayOf(6, 26, 50, 74),
        intArrayOf(6, 30, 54, 78),
        intArrayOf(6, 30, 56, 82),
        intArrayOf(6, 30, 58, 86),
        intArrayOf(6, 34, 62, 90),
        intArrayOf(6, 28, 50, 72, 94),
        intArrayOf(6, 26, 50, 74, 98),
        intArrayOf(6, 30, 54, 78, 102),
        intArrayOf(6, 28, 54, 80, 106),
        intArrayOf(6, 32, 58, 84, 110),
        intArrayOf(6, 30, 58, 86, 114),
        intArrayOf(6, 34, 62, 90, 118),
        intArrayOf(6, 26, 50, 74, 98, 122),
        intArrayOf(6, 30, 54, 78, 102, 126),
        intArrayOf(6, 26, 52, 78, 104, 130),
        intArrayOf(6, 30, 56, 82, 108, 134),
        intArrayOf(6, 34, 60, 86, 112, 138),
        intArrayOf(6, 30, 58, 86, 114, 142),
        intArrayOf(6, 34, 62, 90, 118, 146),
        intArrayOf(6, 30, 54, 78, 102, 126, 150),
        intArrayOf(6, 24, 50, 76, 102, 128, 154),
        intArrayOf(6, 28, 54, 80, 106, 132, 158),
        intArrayOf(6, 32, 58, 84, 110, 136, 162),
        intArrayOf(6, 26, 54, 82, 110, 138, 166),
        intArrayOf(6, 30, 58, 86, 114, 142, 170)
    )
}
