/*
 * Holds one device error as its raw wire text, validated on construction, and derives a Code from
 * that text on every read of code. Encoding writes the text under key 1 of a CBOR map. Decoding
 * rejects inputs over 2048 bytes before parsing, reads key 1 as text and hands any validation
 * failure to malformed. Equality uses the raw text, so two unrecognized texts stay distinct
 * although both map to UNKNOWN.
 */
package app.hop.core.partner

import app.hop.core.protocol.Cbor

/** Encoded as `{1: code}`; text only. */
class DeviceError(val wire: String) {
    enum class Code(val wire: String) {
        CODE_EXPIRED("code_expired"),
        CODE_USED("code_used"),
        CODE_INVALID("code_invalid"),
        TOO_MANY_ATTEMPTS("too_many_attempts"),
        PARTNER_SUSPENDED("partner_suspended"),
        DEVICE_REMOVED("device_removed"),
        CLOCK_SKEW("clock_skew"),
        RATE_LIMITED("rate_limited"),
        UNKNOWN("");

        companion object {
            /**
             * Unlisted text, such as "server_down", gives UNKNOWN.
             */
            fun of(wire: String): Code = entries.find { it.wire == wire && it != UNKNOWN } ?: UNKNOWN
        }
    }

    init {
        require(wire.isNotEmpty() && wire.length <= MAX_ERROR && wire.none { isUnsafeChar(it) }) {
            "error text must be 1..$MAX_ERROR characters"
        }
    }

    constructor(code: Code) : this(code.wire)

    val code: Code get() = Code.of(wire)

    fun encode(): ByteArray = Cbor.map(1 to wire.cbor()).encode()

    override fun equals(other: Any?) = other is DeviceError && other.wire == wire
    override fun hashCode() = wire.hashCode()
    override fun toString() = "DeviceError($wire)"

    companion object {
        const val MAX_ERROR = 64

        @Throws(PartnerFormatException::class)
        fun decode(bytes: ByteArray): DeviceError {
            if (bytes.size > 2048) {
                throw PartnerFormatException(PartnerProblem.TOO_LARGE, "error of ${bytes.size} bytes")
            }
            val f = Fields(decodeMap(bytes, "error"), "error")
            return try {
                DeviceError(f.text(1, MAX_ERROR))
            } catch (e: IllegalArgumentException) {
                malformed(e.message ?: "invalid field")
            }
        }
    }
}
