package app.hop.core.voice

/**
 * Why a room refused us, as carried on the wire.
 */
enum class JoinFailure(
    internal val wire: Int,
) {
    BAD_MESSAGE(0x00),

    /** The sender cannot speak this protocol version. */
    UNSUPPORTED_VERSION(0x01),

    /** The room asked for is not one this host serves. */
    UNKNOWN_ROOM(0x02),

    MODE_MISMATCH(0x03),

    /** The password was wrong. */
    WRONG_PASSWORD(0x04),

    LOCKED(0x05),

    ROOM_FULL(0x06),

    /** The catch-all. Carries no information beyond "no". */
    REFUSED(0x07),

    /** The room is closed. */
    ROOM_CLOSED(0x08),

    /**
     * This one has no comment of its own, so its meaning rests on the name alone.
     */
    WRONG_HOST(0x09),

    BAD_SHARE(0x0A),

    /** The signature did not verify. */
    BAD_SIGNATURE(0x0B),

    CLOSED(0x0C),
    ;

    companion object {
        /**
         * Unknown codes become REFUSED. Wire values must stay distinct, since only the first match
         * is used.
         */
        fun fromWire(code: Int): JoinFailure =
            entries.firstOrNull { it.wire == code }
                // An unknown failure code reads as "no".
                ?: REFUSED
    }
}
