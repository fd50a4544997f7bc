/*
 * Carries a route table as a CBOR map whose key 1 holds one three-item array per entry: node id
 * bytes, hop count and age. toCbor writes that shape and fromCbor reads it back, range-checking
 * each field.
 */
package app.hop.core.protocol

import app.hop.core.model.NodeId
import app.hop.core.model.PacketType

/**
 * A route table: a list of [RouteEntry] items.
 */
data class RouteInfoPayload(
    val entries: List<RouteEntry>,
) : Payload {

    override val type get() = PacketType.ROUTE_INFO

    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Array(
            entries.map { entry ->
                Cbor.Array(
                    listOf(
                        Cbor.Bytes(entry.nodeId.toByteArray()),
                        Cbor.Int(entry.hops.toLong()),
                        Cbor.Int(entry.ageSec.toLong()),
                    )
                )
            }
        ),
    )

    companion object {
        /** Most entries one table may carry. */
        const val MAX_ENTRIES = 64

        fun fromCbor(m: Cbor.Map): RouteInfoPayload {
            // The table is read from key 1 with MAX_ENTRIES passed as the limit; the constructor
            // itself sets no limit.
            val entries = m.array(1, "routes", MAX_ENTRIES).map { raw ->
                val parts = (raw as? Cbor.Array)?.items
                    ?: fail(ProtocolError.INVALID_FIELD, "route entry must be array")
                // Items past the third are ignored, so an entry with extra items still decodes;
                // fewer than three fail before any index is read.
                if (parts.size < 3) fail(ProtocolError.INVALID_FIELD, "route entry too short")
                // Each field is range-checked; hops may be at most 16.
                RouteEntry(
                    nodeId = NodeId(nodeBytes(parts[0], "route.nodeId")),
                    hops = intIn(parts[1], "route.hops", 0..Protocol.MAX_HOP_LIMIT),
                    ageSec = intIn(parts[2], "route.ageSec", UINT32),
                )
            }
            return RouteInfoPayload(entries)
        }
    }
}
