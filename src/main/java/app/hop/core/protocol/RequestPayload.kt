package app.hop.core.protocol

import app.hop.core.model.PacketId
import app.hop.core.model.PacketType

/**
 * A request to a neighbour for packets by id.
 *
 * When [senders] is present it holds one sender tag per id, at the same index.
 */
data class RequestPayload(
    val packetIds: List<PacketId>,
    /** One tag per id, same index; absent when no tags are sent. */
    val senders: List<Long>? = null,
    /** Optional non-negative count; absent when not given. */
    val answers: Int? = null,
) : Payload {

    override val type get() = PacketType.REQUEST

    init {
        // Tags pair with ids by position: 3 ids need exactly 3 tags.
        require(senders == null || senders.size == packetIds.size) {
            "one sender tag per id"
        }
        require(answers == null || answers >= 0) { "answers out of range" }
    }

    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Array(packetIds.map { Cbor.Bytes(it.toByteArray()) }),
        2 to (senders?.let { s -> Cbor.Array(s.map { Cbor.Bytes(tagBytes(it)) }) }),
        3 to answers?.let { Cbor.Int(it.toLong()) },
    )

    companion object {
        const val UNSOLICITED = 0

        fun fromCbor(m: Cbor.Map): RequestPayload {
            // At most 256 ids are read. The id count is passed on so the tag list is read against
            // it.
            val ids = m.array(1, "ids", 256).map { PacketId(idBytes(it, "ids")) }
            return RequestPayload(
                packetIds = ids,
                senders = senderTags(m, ids.size),
                answers = m.intOrNull(3, "answers", UINT32),
            )
        }
    }
}
