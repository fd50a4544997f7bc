package app.hop.core.protocol

import app.hop.core.model.NodeId
import app.hop.core.model.PacketType

/**
 * `PEER_INFO` payload — a bounded set of [ProfileCard]s plus the node ids whose
 * profiles the sender still wants.
 */
data class PeerInfoPayload(
    val profiles: List<ProfileCard>,
    val wanted: List<NodeId> = emptyList(),
) : Payload {

    override val type get() = PacketType.PEER_INFO

    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Array(profiles.map { it.toCbor() }),
        2 to wanted.takeIf { it.isNotEmpty() }?.let { ids -> Cbor.Array(ids.map { Cbor.Bytes(it.toByteArray()) }) },
    )

    companion object {
        /** Maximum number of profiles and of wanted ids. */
        const val MAX_PROFILES = 32

        // Both lists are capped at MAX_PROFILES (32), and each wanted id must be exactly 32 bytes.
        fun fromCbor(m: Cbor.Map): PeerInfoPayload = PeerInfoPayload(
            profiles = m.array(1, "profiles", MAX_PROFILES).map { ProfileCard.fromCbor(it) },
            wanted = m.arrayOrEmpty(2, "wanted", MAX_PROFILES).map { NodeId(nodeBytes(it, "wanted")) },
        )
    }
}
