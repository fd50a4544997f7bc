package app.hop.core.crypto

import app.hop.core.model.RandomSource
import kotlin.io.encoding.Base64

/**
 * A 128-bit random invite secret.
 *
 * Base64url is encoded with *no padding*; padding is optional when decoding.
 */
class InviteToken(bytes: ByteArray) {
    /**
     * Copied so later changes to the caller's array cannot alter the token.
     */
    private val tokenBytes: ByteArray = bytes.copyOf()

    init {
        require(tokenBytes.size == SIZE) { "invite token must be $SIZE bytes" }
    }

    val bytes: ByteArray get() = tokenBytes.copyOf()

    fun encoded(): String = b64.encode(tokenBytes)

    /**
     * Lowercase, two digits per byte: 0x0A becomes "0a", so the result is always 32 characters.
     */
    fun hex(): String = tokenBytes.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

    override fun equals(other: Any?): Boolean =
        other is InviteToken && constantTimeEquals(other.tokenBytes, tokenBytes)

    override fun hashCode(): Int = tokenBytes.contentHashCode()

    /**
     * Keeps the secret bytes out of logs and string output.
     */
    override fun toString(): String = "InviteToken(…)"

    companion object {
        const val SIZE = 16 // 128 bits

        /**
         * Encoding omits padding and decoding accepts it with or without. 16 bytes encode to 22
         * characters.
         */
        private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

        fun generate(random: RandomSource): InviteToken = InviteToken(random.nextBytes(SIZE))

        /** Returns null rather than throwing when [text] is not a valid token. */
        fun parse(text: String): InviteToken? {
            // Malformed Base64 becomes null rather than an exception.
            val bytes = runCatching { b64.decode(text) }.getOrNull() ?: return null
            // Well-formed Base64 of any other length is also rejected.
            return if (bytes.size == SIZE) InviteToken(bytes) else null
        }

        /** Parses the hex form, or returns null. */
        fun fromHex(hex: String): InviteToken? {
            // Two hex digits per byte, so exactly 32 characters.
            if (hex.length != SIZE * 2) return null
            val bytes = ByteArray(SIZE)
            for (i in bytes.indices) {
                // A pair that does not parse as base 16 makes the whole input null; either letter
                // case parses.
                val byte = hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null
                bytes[i] = byte.toByte()
            }
            return InviteToken(bytes)
        }
    }
}
