/*
 * Reads unsigned big-endian integers and raw byte runs from a window of an array and advances a
 * cursor. A read past the window end fails as TRUNCATED instead of indexing out of range.
 */
package app.hop.core.protocol

/** Bounds-checked big-endian reader over a byte array. */
class ByteReader(private val data: ByteArray, start: Int = 0, private val end: Int = data.size) {
    private var pos = start
    val position: Int get() = pos
    val remaining: Int get() = end - pos

    private fun need(n: Int) {
        // A negative count also fails, so bytes(-1) cannot move the cursor backwards.
        if (n < 0 || n > remaining) fail(ProtocolError.TRUNCATED, "need $n bytes, have $remaining")
    }

    fun u8(): Int {
        need(1)
        return data[pos++].toInt() and 0xFF
    }

    fun u16(): Int = (u8() shl 8) or u8()

    fun u32(): Long {
        var v = 0L
        repeat(4) { v = (v shl 8) or u8().toLong() }
        return v
    }

    fun u64(): Long {
        var v = 0L
        repeat(8) { v = (v shl 8) or u8().toLong() }
        return v
    }

    fun bytes(n: Int): ByteArray {
        need(n)
        return data.copyOfRange(pos, pos + n).also { pos += n }
    }
}
