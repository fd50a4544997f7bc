/*
 * Converts byte arrays to lowercase hex with two characters per byte, and back; decoding accepts
 * either case and rejects odd lengths or non-hex characters with IllegalArgumentException.
 */
package app.hop.core.model

private const val HEX = "0123456789abcdef"

fun ByteArray.toHex(): String {
    val out = StringBuilder(size * 2)
    for (b in this) {
        // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff".
        val v = b.toInt() and 0xFF
        out.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
    }
    return out.toString()
}

fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "hex string must have even length" }
    return ByteArray(length / 2) { i ->
        val hi = HEX.indexOf(this[2 * i].lowercaseChar())
        val lo = HEX.indexOf(this[2 * i + 1].lowercaseChar())
        require(hi >= 0 && lo >= 0) { "invalid hex character" }
        ((hi shl 4) or lo).toByte()
    }
}
