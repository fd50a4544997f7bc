package app.hop.mesh

/** Why the engine rejected a packet. */
enum class DropReason {
    /**
     * Declaration order sets ordinals, so reordering entries changes every later ordinal value.
     */
    MALFORMED,
    INVALID,
    DUPLICATE,
    BAD_SIGNATURE,
    RATE_LIMITED,
    LINK_NOT_READY,     // Data arrived before the link completed HELLO
    UNKNOWN_LINK,       // Data on a link the engine never saw added
    BAD_HELLO,
    VERSION_MISMATCH,
    BLOCKED,
    REJECTED_BY_POLICY,
    DECRYPT_FAILED,
    NO_HOPS_LEFT,
    RELAY_DISABLED,
    QUOTA,
    STORE_FULL,
    UNSOLICITED_ACK,
    INTERNAL_ERROR,
    REPLAY,
}
