/*
 * Tracks live voice rooms keyed by host and hex room id, applying announcement packets and
 * reporting what changed. apply rejects packets no newer than the stored room or a recent close,
 * records closes in a bounded map, and on a new room enforces per-host and total limits by
 * evicting in insertion order. expire and removeHost prune rooms and return what they dropped.
 */
package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.toHex
import app.hop.core.protocol.Packet
import app.hop.core.protocol.VoiceRoomPayload

/** Multi-room bookkeeping for voice rooms. */
class VoiceRoomBoard(private val maxRooms: Int, private val maxPerHost: Int) {

    /**
     * Insertion order serves as update order: apply removes a key before reinserting it, so the
     * first key is the room updated longest ago.
     */
    private val rooms = LinkedHashMap<Key, VoiceRoomInfo>()

    /** Recently closed rooms, so stale announcements don't bring them back. */
    private val closed = LinkedHashMap<Key, Closing>()

    sealed interface Change {
        data object Ignored : Change
        class Seen(val room: VoiceRoomInfo) : Change
        class Updated(val room: VoiceRoomInfo) : Change
        class Closed(val host: NodeId, val roomId: ByteArray) : Change
    }

    val size: Int get() = rooms.size
    fun all(): List<VoiceRoomInfo> = rooms.values.toList()
    fun get(host: NodeId, roomId: ByteArray): VoiceRoomInfo? =
        rooms[Key(host, roomId.toHex())]

    fun apply(
        packet: Packet,
        payload: VoiceRoomPayload,
        now: Long,
        isContact: (NodeId) -> Boolean
    ): List<Change> {
        val key = Key(packet.senderId, payload.roomId.toHex())
        closed[key]?.let { blocked ->
            if (now < blocked.until && packet.createdAt <= blocked.createdAt) return listOf(Change.Ignored)
            closed.remove(key)
        }

        val old = rooms[key]
        if (old != null && packet.createdAt <= old.packet.createdAt) return listOf(Change.Ignored)

        if (payload.closed) {
            rooms.remove(key)
            // Blocks for the later of the closing packet's and the old room's expiry, or the
            // packet's alone when no room was known.
            closed[key] = Closing(packet.createdAt, maxOf(packet.expiresAt, old?.expiresAt ?: 0L))
            // Close records are capped at four times maxRooms, dropping the oldest first; for
            // example, maxRooms 10 keeps at most 40.
            while (closed.size > maxRooms * 4) closed.remove(closed.keys.first())
            return if (old != null) listOf(Change.Closed(key.host, payload.roomId)) else listOf(Change.Ignored)
        }

        val info = VoiceRoomInfo(
            host = packet.senderId,
            payload = payload,
            packet = packet,
            hopCount = packet.hopCount,
            receivedAt = now,
            expiresAt = packet.expiresAt
        )
        val out = ArrayList<Change>()
        rooms.remove(key)
        rooms[key] = info
        out += if (old == null) Change.Seen(info) else Change.Updated(info)

        if (old == null) {
            val hostRooms = rooms.keys.filter { it.host == key.host }
            if (hostRooms.size > maxPerHost) {
                // With maxPerHost 2 and three rooms from one host, the oldest is evicted; the new
                // room was just reinserted last, so it survives.
                for (k in hostRooms.take(hostRooms.size - maxPerHost)) {
                    rooms.remove(k)?.let { out += Change.Closed(k.host, it.roomId) }
                }
            }
            // Evict the oldest non-contact room first, never the one just added.
            while (rooms.size > maxRooms) {
                val k = rooms.keys.firstOrNull { !isContact(it.host) && it != key } ?: rooms.keys.first { it != key }
                rooms.remove(k)?.let { out += Change.Closed(k.host, it.roomId) }
            }
        }
        return out
    }

    fun expire(now: Long): List<VoiceRoomInfo> {
        val dead = rooms.values.filter { now >= it.expiresAt }
        dead.forEach { rooms.remove(Key(it.host, it.payload.roomId.toHex())) }
        closed.entries.removeAll { now >= it.value.until }
        return dead
    }

    fun removeHost(host: NodeId): List<VoiceRoomInfo> {
        val removed = rooms.values.filter { it.host == host }
        removed.forEach { rooms.remove(Key(it.host, it.payload.roomId.toHex())) }
        return removed
    }

    private data class Key(val host: NodeId, val room: String)
    private class Closing(val createdAt: Long, val until: Long)
}
