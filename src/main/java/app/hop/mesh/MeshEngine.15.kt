package app.hop.mesh

import app.hop.core.model.PacketId
import app.hop.core.protocol.VoiceRoomPayload

/**
 * Only private helper types are declared here. RequestedKey is a data class, so two keys are equal
 * when both id and tag match; OwnRoom, ProfileRequest and UnstoredFlood compare by identity.
 */
class MeshEngine {
    // Outcome of admitting a flood packet.
    private enum class FloodAdmission { ADMITTED, REFUSED, NEW_AUTHOR_BUDGET }

    // A voice room we announced ourselves, with the payload we asked for.
    private class OwnRoom(
        val payload: VoiceRoomPayload,
        val requested: VoiceRoomPayload,
        val announcedAt: Long,
        val key: PacketKey,
        val withPartnerCert: Boolean,
        val hotspotInNearby: Boolean,
    )

    // When a profile request was sent and how many attempts it has had.
    private class ProfileRequest(val at: Long, val attempts: Int)

    // Identifies a request we sent: the packet id plus an optional tag.
    private data class RequestedKey(val id: PacketId, val tag: Long?)

    // A flood packet not yet stored, with its expiry and the time of the last attempt.
    private class UnstoredFlood(val key: PacketKey, val expiresAt: Long, var triedAt: Long)
}
