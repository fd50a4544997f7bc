package app.hop.android.verify

/**
 * One recognised connection in the in-memory queue: who, by which fingerprint, and its state.
 */
data class Connection(
    val id: Long,
    val key: String,
    val name: String,
    val fingerprint: String,
    val kind: Kind,
    val waiting: Boolean = false,
    val confirmed: Boolean = false,
    /** Only one side has scanned the other. */
    val oneSided: Boolean = false,
    /** This was already a contact when the card arrived: recognised, not "new". */
    val wasContact: Boolean = false,
) {
    /**
     * The queue treats key plus kind as one entry, so one party can be queued once per kind. Only
     * I_SCANNED entries can be confirmed.
     */
    enum class Kind { I_SCANNED, SCANNED_ME, CONFIRMED }
}
