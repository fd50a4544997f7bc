/*
 * Wraps a 16-byte UUIDv7: generate writes a 48-bit millisecond timestamp big-endian over the first
 * six random bytes, then stamps the version and variant bits; timestampMillis reads those six
 * bytes back, and toString and fromHex convert to and from the dashed 8-4-4-4-12 hex form.
 */
package app.hop.core.model

/**
 * UUIDv7: 6-byte big-endian ms timestamp, then version nibble `7` and the variant bits, the rest
 * random.
 */
class PacketId(bytes: ByteArray) : FixedBytes(bytes, SIZE) {
    /** Creation time, ms since Unix epoch. */
    val timestampMillis: Long
        get() {
            var value = 0L
            for (i in 0 until 6) value = (value shl 8) or (this[i].toLong() and 0xFF)
            return value
        }

    val isUuidV7: Boolean
        get() = (this[6].toInt() and 0xF0) == 0x70 && (this[8].toInt() and 0xC0) == 0x80

    override fun toString(): String {
        val hex = hex()
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) +
            "-" + hex.substring(16, 20) + "-" + hex.substring(20)
    }

    companion object {
        const val SIZE = 16

        fun generate(clock: Clock = SystemClock, random: RandomSource = SystemRandom): PacketId =
            generate(clock.nowMillis(), random)

        fun generate(timestampMillis: Long, random: RandomSource): PacketId {
            // Only 48 bits fit in six bytes, and a negative time is rejected too.
            require(timestampMillis in 0 until (1L shl 48)) { "timestamp out of 48-bit range" }
            val bytes = random.nextBytes(SIZE)
            for (i in 0 until 6) {
                bytes[i] = (timestampMillis ushr (8 * (5 - i))).toByte()
            }
            bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x70).toByte() // version 7
            // Keeps six random low bits and forces the top two, so 0xFF becomes 0xBF.
            bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte() // variant 10
            return PacketId(bytes)
        }

        fun fromHex(hex: String): PacketId = PacketId(hex.replace("-", "").hexToBytes())
    }
}
