/*
 * Keeps a mesh node's stored data in maps instead of durable storage: packets, seen markers with
 * their expiry, outgoing records, inbox entries and two opaque state blobs. Packets and inbox
 * entries are held encoded as bytes and decoded again on each load, so callers get new Packet
 * objects. Packet, outgoing and inbox maps keep insertion order, so loads return entries in
 * first-save order. Saving under an existing key replaces the value but keeps its position.
 */
package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.protocol.Packet

/** In-memory backend. Stores and returns copies. */
class InMemoryMeshStore : MeshStore {

    /**
     * Stores the packet encoded and copies forwardedTo with toSet, so later changes to the
     * caller's objects do not reach the stored row.
     */
    private class Row(
        val bytes: ByteArray,
        val receivedAt: Long,
        val own: Boolean,
        val forwardedTo: Set<NodeId>,
        val source: String?,
    )

    private val packets = LinkedHashMap<PacketKey, Row>()
    /**
     * Maps a packet id and nullable sender to expiresAt, so the same id seen with a null sender
     * and with a sender counts as two records.
     */
    private val seen = HashMap<Pair<PacketId, NodeId?>, Long>()
    private val outgoing = LinkedHashMap<PacketId, OutgoingRecord>()
    private val inbox = LinkedHashMap<PacketKey, Pair<ByteArray, Long>>()
    private var verification: ByteArray? = null
    private var partner: ByteArray? = null

    /** Number of packet write operations performed. */
    var packetWrites: Int = 0
        private set

    override fun loadPackets(): List<StoredPacket> = packets.values.map {
        StoredPacket(Packet.decode(it.bytes), it.receivedAt, it.own, it.forwardedTo, it.source)
    }

    override fun savePacket(packet: StoredPacket) {
        // Counts every savePacket call, overwrites included; deletes never lower it.
        packetWrites++
        packets[packet.key] = Row(
            packet.packet.encode(),
            packet.receivedAt,
            packet.own,
            packet.forwardedTo.toSet(),
            packet.source,
        )
    }

    override fun deletePacket(id: PacketId) {
        // Drops the rows for this id from every sender, while the two-argument overload removes
        // just one.
        packets.keys.removeAll { it.id == id }
    }

    override fun deletePacket(id: PacketId, sender: NodeId) {
        packets.remove(PacketKey(id, sender))
    }

    override fun loadSeen(): List<SeenRecord> =
        seen.map { (key, value) -> SeenRecord(key.first, value, key.second) }

    override fun saveSeen(record: SeenRecord) {
        seen[record.packetId to record.sender] = record.expiresAt
    }

    override fun deleteSeen(ids: Collection<PacketId>) {
        val set = ids.toSet()
        // Removes matching ids for any sender, null included.
        seen.keys.removeAll { it.first in set }
    }

    override fun deleteSeenRecords(records: Collection<SeenRecord>) {
        records.forEach { seen.remove(it.packetId to it.sender) }
    }

    override fun loadOutgoing(): List<OutgoingRecord> = outgoing.values.toList()
    override fun saveOutgoing(record: OutgoingRecord) {
        outgoing[record.packetId] = record
    }
    override fun deleteOutgoing(id: PacketId) {
        outgoing.remove(id)
    }

    override fun loadInbox(): List<InboxRecord> =
        inbox.values.map { InboxRecord(Packet.decode(it.first), it.second) }

    override fun saveInbox(record: InboxRecord) {
        inbox[record.packet.key] = record.packet.encode() to record.receivedAt
    }

    override fun deleteInbox(id: PacketId) {
        inbox.keys.removeAll { it.id == id }
    }

    override fun deleteInbox(id: PacketId, sender: NodeId) {
        inbox.remove(PacketKey(id, sender))
    }

    /**
     * Copies on both load and save, so no caller array shares storage with the field.
     */
    override fun loadVerificationState(): ByteArray? = verification?.copyOf()
    override fun saveVerificationState(state: ByteArray) {
        verification = state.copyOf()
    }

    override fun loadPartnerState(): ByteArray? = partner?.copyOf()
    override fun savePartnerState(state: ByteArray) {
        partner = state.copyOf()
    }

    /** The number of stored packets. */
    val packetCount: Int get() = packets.size

    /** The number of seen records. */
    val seenCount: Int get() = seen.size
}
