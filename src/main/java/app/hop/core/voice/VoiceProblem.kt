package app.hop.core.voice

/** What went wrong with a voice frame. */
enum class VoiceProblem {
    /**
     * Entry names appear in VoiceFormatException messages; renaming changes them.
     */
    MALFORMED,
    TOO_LARGE,
    UNSUPPORTED_VERSION,
    NOT_AUTHENTIC,
    REPLAYED,
    UNKNOWN_EPOCH,
    CLOSED,
    WRONG_SENDER,
    NOT_ALLOWED,
    UNKNOWN_LINK,
}
