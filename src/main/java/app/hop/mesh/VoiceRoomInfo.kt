/*
 * Holds one received voice room announcement with its packet, hop count, timing and optional
 * trust, card, partner and label annotations. The two with functions copy every field and replace
 * only the trust, card and partner trio or the label, so applying one keeps the other's result.
 */
package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.SenderTrust
import app.hop.core.partner.PartnerCert
import app.hop.core.protocol.Packet
import app.hop.core.protocol.VoiceRoomPayload

/** A voice room as seen on the air. */
class VoiceRoomInfo(
    val host: NodeId,
    val payload: VoiceRoomPayload,
    val packet: Packet,
    val hopCount: Int,
    val receivedAt: Long,
    val expiresAt: Long,
    val senderTrust: SenderTrust = SenderTrust.STRANGER,
    val cardName: String? = null,
    val partner: PartnerCert? = null,
    val label: RoomLabel.Label? = null
) {
    /**
     * Host key and room id are read through from the packet and payload, so they always match
     * them.
     */
    val hostKey: ByteArray get() = packet.senderKey
    val roomId: ByteArray get() = payload.roomId
    val fingerprint: String get() = host.fingerprint()

    internal fun with(trust: SenderTrust, cardName: String?, partner: PartnerCert?) =
        VoiceRoomInfo(host, payload, packet, hopCount, receivedAt, expiresAt, trust, cardName, partner, label)

    internal fun with(label: RoomLabel.Label) =
        VoiceRoomInfo(host, payload, packet, hopCount, receivedAt, expiresAt, senderTrust, cardName, partner, label)

    override fun toString(): String = "VoiceRoomInfo(${payload.name} by ${host.short()}, hops=$hopCount)"
}
