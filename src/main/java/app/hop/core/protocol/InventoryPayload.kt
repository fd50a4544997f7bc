/*
 * Carries a list of packet ids, optional per-id sender tags and hop counts, and an optional offer
 * number, mapped to CBOR keys 1 to 4. The constructor makes the parallel lists match the id count,
 * and fromCbor bounds each field as it reads and then builds through that constructor.
 */
package app.hop.core.protocol

import app.hop.core.model.PacketId
import app.hop.core.model.PacketType

/** INVENTORY — inventory summary for sync. */
data class InventoryPayload(
    val packetIds: List<PacketId>,
    /** Parallel sender tags; null when absent. */
    val senders: List<Long>? = null,
    /** null = plain inventory. */
    val offer: Int? = null,
    /** Parallel advertised hop counts. */
    val hops: List<Int>? = null,
) : Payload {
    /**
     * The parallel lists must line up with packetIds index by index, so three ids with two hop
     * counts fails here with IllegalArgumentException.
     */
    init {
        require(senders == null || senders.size == packetIds.size) { "one sender tag per id" }
        require(hops == null ||
            (hops.size == packetIds.size && hops.all { it in 0..255 })) {
            "one hop count per id" }
        require(offer == null || offer >= 0) { "offer out of range" }
    }

    override fun encode() = super.encode()

    override val type: PacketType get() = PacketType.INVENTORY
    override fun toCbor() = Cbor.map(
        1 to Cbor.Array(packetIds.map { Cbor.Bytes(it.toByteArray()) }),
        2 to senders?.let { tags -> Cbor.Array(tags.map { Cbor.Bytes(tagBytes(it)) }) },
        3 to offer?.let { Cbor.Int(it.toLong()) },
        4 to hops?.let { hs -> Cbor.Array(hs.map { Cbor.Int(it.toLong()) }) },
    )
    companion object {
        const val MAX_IDS = 256
        fun fromCbor(m: Cbor.Map): InventoryPayload {
            val ids = m.array(1, "ids", MAX_IDS).map { PacketId(idBytes(it, "ids")) }
            val hops = if (m[4] == null) null else m.array(4, "hops", MAX_IDS).map { intIn(it, "hops", 0..255) }
            // Checking here makes a hop-count mismatch in decoded input a ProtocolError rather
            // than the constructor's IllegalArgumentException.
            if (hops != null && hops.size != ids.size) fail(ProtocolError.INVALID_FIELD, "hops must match ids")
            return InventoryPayload(ids, senderTags(m, ids.size), m.intOrNull(3, "offer", UINT32), hops)
        }
    }
}
