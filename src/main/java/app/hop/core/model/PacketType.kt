/*
 * Maps each wire type code to its propagation scope, priority and queue rank; fromCode looks a
 * code up in a map built from all entries and returns null for an unknown code. In these entries
 * queueRank tracks priority, EMERGENCY 0, HIGH 1, NORMAL 2, LOW 3, except the two file types at 4.
 */
package app.hop.core.model

enum class PacketType(val code: Int, val scope: PacketScope, val priority: PacketPriority, val queueRank: Int) {
    // Link-local.
    HELLO(0x01, PacketScope.LINK_LOCAL, PacketPriority.HIGH, 1),
    PEER_INFO(0x02, PacketScope.LINK_LOCAL, PacketPriority.LOW, 3),
    ROUTE_INFO(0x03, PacketScope.LINK_LOCAL, PacketPriority.LOW, 3),
    INVENTORY(0x04, PacketScope.LINK_LOCAL, PacketPriority.LOW, 3),
    REQUEST(0x05, PacketScope.LINK_LOCAL, PacketPriority.LOW, 3),
    PING(0x06, PacketScope.LINK_LOCAL, PacketPriority.HIGH, 1),
    PONG(0x07, PacketScope.LINK_LOCAL, PacketPriority.HIGH, 1),
    PUSH_REGISTER(0x08, PacketScope.LINK_LOCAL, PacketPriority.LOW, 3),

    // Routed.
    MESSAGE(0x10, PacketScope.ROUTED, PacketPriority.NORMAL, 2),
    ACK(0x11, PacketScope.ROUTED, PacketPriority.HIGH, 1),
    READ_ACK(0x12, PacketScope.ROUTED, PacketPriority.HIGH, 1),

    // Flooded.
    BROADCAST(0x20, PacketScope.FLOOD, PacketPriority.NORMAL, 2),
    SOS(0x21, PacketScope.FLOOD, PacketPriority.EMERGENCY, 0),
    VOICE_ROOM(0x22, PacketScope.FLOOD, PacketPriority.NORMAL, 2),

    // Bulk: routed like messages.
    FILE_META(0x30, PacketScope.ROUTED, PacketPriority.LOW, 4),
    FILE_CHUNK(0x31, PacketScope.ROUTED, PacketPriority.LOW, 4),
    ;

    companion object {
        fun fromCode(code: Int): PacketType? = byCode[code]

        /**
         * Declared after fromCode but filled when the companion initializes, before any lookup
         * runs; a duplicated code would keep only the last entry.
         */
        private val byCode = entries.associateBy { it.code }
    }
}
