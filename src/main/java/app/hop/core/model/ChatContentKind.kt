package app.hop.core.model

/** Content kinds carried inside a chat packet. */
enum class ChatContentKind(val code: Int) {
    TEXT(0x00),
    LOCATION(0x01),
    IMAGE(0x02),
    SOS(0x03),
    PRESENCE(0x04), // control
    VERIFY(0x05), // control
    VERIFY_ACK(0x06), // control
    PROFILE_PRIVATE(0x07), // control
    ;

    /** Presence/verification/profile packets are control traffic rather than chat content. */
    val isControl: Boolean get() = this == PRESENCE || this == VERIFY || this == VERIFY_ACK || this == PROFILE_PRIVATE

    companion object {
        /**
         * Unknown codes give null, which callers must handle.
         */
        fun fromCode(code: Int): ChatContentKind? = entries.firstOrNull { it.code == code }
    }
}
