package app.hop.core.model

/**
 * A public identity: a long-term key bundle, the display name the person
 * shows, their current status, and an optional avatar hash.
 *
 * The [userId] is derived from the keys (see [KeyBundle.nodeId]). The display
 * name is a label, not an identity. The avatar is referenced by its SHA-256 hash.
 */
data class PublicProfile(
    val keys: KeyBundle,
    val displayName: String,
    val status: String? = null,
    /** SHA-256 of the avatar blob, or null for initials-only. */
    val avatarHash: ByteArray? = null,
    val protocolVersion: Int,
) {
    val userId: NodeId get() = keys.nodeId

    init {
        require(displayName.isNotBlank()) { "display name must not be blank" }
        require(displayName.length <= MAX_DISPLAY_NAME) { "display name too long" }
        require(status == null || status.length <= MAX_STATUS) { "status too long" }
        // 32 bytes is the length of a SHA-256 digest.
        require(avatarHash == null || avatarHash.size == 32) { "avatar hash must be SHA-256" }
    }

    // ByteArray needs explicit equality.
    override fun equals(other: Any?): Boolean = other is PublicProfile &&
        keys == other.keys && displayName == other.displayName && status == other.status &&
        (if (avatarHash == null) other.avatarHash == null
         else other.avatarHash != null && avatarHash.contentEquals(other.avatarHash)) &&
        protocolVersion == other.protocolVersion

    /**
     * Hashes only keys and displayName. This stays consistent with equals because equal profiles
     * always share both fields.
     */
    override fun hashCode(): Int = 31 * keys.hashCode() + displayName.hashCode()

    companion object {
        // These limits count UTF-16 code units, as String.length and ProfileText.clamp do.
        const val MAX_DISPLAY_NAME = 40
        const val MAX_FULL_NAME = 80
        const val MAX_STATUS = 80
    }
}
