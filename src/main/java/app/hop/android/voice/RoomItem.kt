package app.hop.android.voice

import app.hop.android.model.Author
import app.hop.core.protocol.VoiceRoomPayload

/** One announced voice room. */
data class RoomItem(
    val key: String,
    val hostKey: String,
    val roomId: String,
    val name: String,
    /** The name as it was announced. */
    val announcedName: String,
    /** Room mode; 0 is broadcast. */
    val mode: Int,
    val joinable: Boolean,
    /** Join form gated by a room password. */
    val passwordProtected: Boolean,
    val direction: Boolean,
    val maxParticipants: Int,
    val language: String?,
    val description: String?,
    val link: RoomLinkKind,
    val ssid: String?,
    val hotspotViaQr: Boolean = false,
    val participants: Int? = null,
    val hops: Int,
    val host: Author,
    // Short ID of the host key.
    val hostId: String,
    // Full ID of the host key.
    val hostIdFull: String,
    // How many distinct keys currently share this row's name (including this one).
    val sameNameCount: Int = 1,
    // Partner name this row's name collides with, or null.
    val sameNameAsPartner: String? = null,
    // The other key in a same-name collision, or null.
    val sameNameOther: String? = null,
    // Partner name this row's name resembles, or null.
    val nameResemblesPartner: String? = null,
    // Set when this row is flagged as mimicking a partner.
    val nameMimicry: Boolean = false,
    // Raw announcement packet.
    val packet: ByteArray,
    // Time of the most recent announcement.
    val announcedAtMs: Long,
) {
    /**
     * Only mode 0 counts as broadcast, so every other value, negative ones included, reads as not
     * broadcast. This feeds no warning flag below.
     */
    val broadcast: Boolean get() = mode == VoiceRoomPayload.MODE_BROADCAST

    /** Name warning: the name resembles a partner's, or the row is flagged as mimicry. */
    val nameWarning: Boolean get() = nameResemblesPartner != null || nameMimicry

    /** Red warning: the host is not a partner and either carries a name warning
     *  or shares its name with a partner. */
    val redWarning: Boolean
        get() = host.partner == null && (nameWarning || sameNameAsPartner != null)

    /** Amber duplicate: the name is shared with at least one other key and the
     *  row is not already a red warning. */
    val amberDuplicate: Boolean get() = sameNameCount > 1 && !redWarning

    // Custom equality: ByteArray inside the data class would make structural eq broken.
    override fun equals(other: Any?): Boolean =
        other is RoomItem && other.key == key && other.announcedAtMs == announcedAtMs &&
            other.hops == hops && other.host == host &&
            other.sameNameCount == sameNameCount &&
            other.sameNameAsPartner == sameNameAsPartner &&
            other.nameResemblesPartner == nameResemblesPartner &&
            other.nameMimicry == nameMimicry
    /**
     * Hashes only key and announcedAtMs. Equals compares both, so rows it calls equal always share
     * a hash code. Rows with the same key and time but different hops or host still collide, and
     * equals then tells them apart.
     */
    override fun hashCode(): Int = key.hashCode() * 31 + announcedAtMs.hashCode()
}
