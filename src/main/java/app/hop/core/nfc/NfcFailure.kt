package app.hop.core.nfc

/** Why a tap did not turn into a contact. */
public enum class NfcFailure {
    /**
     * Reordering these constants changes their ordinals.
     */
    LOST,
    NOT_FOUND,
    BUSY,
    INCOMPATIBLE,
    REJECTED,
    INVALID,
    OWN,
    PROTOCOL,
}
