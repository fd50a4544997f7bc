/*
 * Each constant names one parse failure; ProtocolException carries it in its error field and puts
 * its name first in the message.
 */
package app.hop.core.protocol

/** Parser failure reasons. */
enum class ProtocolError {
    TRUNCATED,
    TRAILING_BYTES,
    BAD_MAGIC,
    UNSUPPORTED_VERSION,
    UNKNOWN_PACKET_TYPE,
    RESERVED_FLAGS,
    OVERSIZED,
    MALFORMED_CBOR,
    MISSING_FIELD,
    INVALID_FIELD,
    BAD_PACKET_ID,
    BAD_HOPS,
    BAD_DESTINATION,
    FROM_FUTURE,
    EXPIRED,
    LIFETIME_TOO_LONG,
}
