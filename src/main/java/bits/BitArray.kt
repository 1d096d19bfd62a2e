/*
 * The storage doubles as bits are appended, and each entry holds one byte.
 */
package bits

/**
 * Bits appended most significant first, packed eight to a byte.
 */
class BitArray {
    /**
     * The bytes written so far, one byte per entry.
     */
    var array = IntArray(32)
        private set

    /**
     * Number of bits appended.
     */
    var size = 0
        private set

    fun appendBit(bit: Boolean) {
        // The storage doubles when the next bit would start past the end; at bit 256, 32 entries
        // grow to 64.
        if (size / 8 == array.size) array = array.copyOf(array.size * 2)

        // Zero bits only advance size; for size 10 the mask is 0x80 ushr 2, that is 0x20, in entry
        // 1.
        if (bit) array[size / 8] = array[size / 8] or (0x80 ushr (size % 8))

        size++
    }

    /**
     * Appends the low count bits of value.
     */
    fun appendBits(value: Int, count: Int) {
        // appendBits(5, 4) appends 0, 1, 0, 1.
        for (i in count - 1 downTo 0) appendBit(value ushr i and 1 == 1)
    }
}
