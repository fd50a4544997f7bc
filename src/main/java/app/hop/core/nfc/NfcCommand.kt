/*
 * Models one short-form command APDU: four header bytes, an optional data field and an optional
 * Le. The constructor copies the data and checks every byte range. encode writes the header, then
 * Lc and the data when data is present, then Le. parse reverses this and returns null when the
 * bytes fit none of the four shapes.
 */
package app.hop.core.nfc

/** A short-form command APDU. */
class NfcCommand(
    val cla: Int,
    val ins: Int,
    val p1: Int,
    val p2: Int,
    data: ByteArray,
    /** Expected response length; null means none. */
    val le: Int? = null,
) {
    /**
     * Copied so later changes to the caller's array cannot alter this command.
     */
    private val d: ByteArray = data.copyOf()

    /** A copy of the command data field (Lc bytes), possibly empty. */
    val data: ByteArray get() = d.copyOf()

    val dataSize: Int get() = d.size

    init {
        require(cla in 0..255 && ins in 0..255 && p1 in 0..255 && p2 in 0..255) {
            "header bytes"
        }
        require(d.size <= 255) { "short APDU data is at most 255 bytes" }
        require(le == null || le in 0..255) { "short Le" }
    }

    /** Encode per the four short-form cases. */
    fun encode(): ByteArray {
        val out = ArrayList<Byte>(6 + d.size)
        out.add(cla.toByte()); out.add(ins.toByte())
        out.add(p1.toByte()); out.add(p2.toByte())
        if (d.isNotEmpty()) {
            out.add(d.size.toByte())
            for (b in d) out.add(b)
        }
        le?.let { out.add(it.toByte()) }
        return out.toByteArray()
    }

    override fun toString(): String =
        "NfcCommand(${cla.hex2()} ${ins.hex2()} ${p1.hex2()} ${p2.hex2()}, " +
                "${d.size} B${if (le != null) ", Le" else ""})"

    companion object {
        /** Parse a short-form command APDU; null for any malformed shape. */
        fun parse(apdu: ByteArray): NfcCommand? {
            // 261 is 4 header bytes, 1 Lc byte, 255 data bytes and 1 Le byte.
            if (apdu.size < 4 || apdu.size > 4 + 1 + 255 + 1) return null  // > 261
            val h = IntArray(4) { apdu[it].toInt() and 0xFF }
            when (val body = apdu.size - 4) {
                0 -> return NfcCommand(h[0], h[1], h[2], h[3], ByteArray(0), null)
                // A single byte after the header is read as Le, with no data field.
                1 -> return NfcCommand(h[0], h[1], h[2], h[3], ByteArray(0), apdu[4].toInt() and 0xFF)
                else -> {
                    val lc = apdu[4].toInt() and 0xFF
                    if (lc == 0) return null
                    // With Lc 3, a body of 4 bytes is data only and a body of 5 bytes ends with
                    // Le. Any other length gives null.
                    return when (body) {
                        1 + lc     -> NfcCommand(h[0], h[1], h[2], h[3], apdu.copyOfRange(5, 5 + lc), null)
                        1 + lc + 1 -> NfcCommand(
                            h[0], h[1], h[2], h[3], apdu.copyOfRange(5, 5 + lc),
                            apdu[4 + 1 + lc].toInt() and 0xFF,
                        )
                        else       -> null
                    }
                }
            }
        }

        /**
         * For example, 10 becomes "0A".
         */
        private fun Int.hex2(): String = toString(16).uppercase().padStart(2, '0')
    }
}
