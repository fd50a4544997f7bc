/*
 * Builds a big-endian byte sequence in a growable buffer through chained appends. setU8 patches an
 * earlier byte, and toByteArray returns only the written prefix.
 */
package app.hop.core.protocol

/** Big-endian byte writer. */
class ByteWriter(initialCapacity: Int = 128) {
    private var buf = ByteArray(initialCapacity)
    var size = 0
        private set

    private fun ensure(extra: Int) {
        if (size + extra <= buf.size) return
        // Starting from at least 16 lets doubling grow even a zero-capacity buffer. For example,
        // size 120 plus 20 bytes in a 128-byte buffer grows it to 256.
        var cap = maxOf(buf.size, 16)
        while (cap < size + extra) cap *= 2
        buf = buf.copyOf(cap)
    }

    fun u8(v: Int): ByteWriter {
        ensure(1)
        // Only the low 8 bits are kept, so u16, u32 and u64 pass shifted values without masking.
        buf[size++] = v.toByte()
        return this
    }

    fun u16(v: Int): ByteWriter {
        u8(v ushr 8); u8(v)
        return this
    }

    fun u32(v: Long): ByteWriter {
        for (i in 24 downTo 0 step 8) u8((v ushr i).toInt())
        return this
    }

    fun u64(v: Long): ByteWriter {
        for (i in 56 downTo 0 step 8) u8((v ushr i).toInt())
        return this
    }

    fun bytes(b: ByteArray): ByteWriter {
        ensure(b.size)
        b.copyInto(buf, size)
        size += b.size
        return this
    }

    /** Overwrite one already-written byte. */
    fun setU8(position: Int, v: Int) {
        require(position < size)
        buf[position] = v.toByte()
    }

    fun toByteArray(): ByteArray = buf.copyOf(size)
}
