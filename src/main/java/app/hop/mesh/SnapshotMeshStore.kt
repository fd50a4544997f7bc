/*
 * Keeps mesh state (stored packets, seen markers, outgoing records, inbox entries and two opaque
 * state blobs) in memory maps, and serializes all of it into one versioned binary snapshot. The
 * constructor decodes an initial snapshot. Each save or delete changes a map and sets the dirty
 * flag, and flush hands a freshly encoded snapshot to persist, or to persistNow for urgent writes.
 * Urgent writes come from own long-lived messages and inbox saves, may be deferred by a minimum
 * gap, and are retried by flushPendingUrgent.
 */
package app.hop.mesh

import app.hop.core.model.Clock
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.model.SystemClock
import app.hop.core.protocol.ByteReader
import app.hop.core.protocol.ByteWriter
import app.hop.core.protocol.Packet

/**
 * Snapshot-backed persistence for mesh state.
 *
 * Mutations update memory immediately and become durable on [flush].
 */
class SnapshotMeshStore(
    initial: ByteArray?,
    private val persistNow: ((ByteArray) -> Unit)? = null,
    val flushInboxNow: Boolean = true,
    val urgentFlushes: Boolean = true,
    private val minUrgentGapMs: Long = 0,
    private val clock: Clock = SystemClock,
    private val persist: (ByteArray) -> Unit,
) : MeshStore {
    /**
     * True when the initial snapshot failed to decode and the store started empty.
     */
    val discardedCorruptSnapshot: Boolean

    private class Row(
        val bytes: ByteArray,
        val receivedAt: Long,
        val own: Boolean,
        val forwardedTo: Set<NodeId>,
        val source: String?,
    )

    /**
     * Insertion-ordered, so encode writes rows in the order they were first saved; replacing an
     * existing key keeps its position.
     */
    private val packets = linkedMapOf<PacketKey, Row>()
    /**
     * Keyed by packet id plus optional sender; a null sender is a key distinct from any concrete
     * sender.
     */
    private val seen = hashMapOf<Pair<PacketId, NodeId?>, Long>()
    private val outgoing = linkedMapOf<PacketId, OutgoingRecord>()
    private val inbox = linkedMapOf<PacketKey, Pair<ByteArray, Long>>()
    private var verification: ByteArray? = null
    private var partner: ByteArray? = null
    /**
     * Set by each mutation that actually changes a map or blob; flush writes only while it is set.
     */
    private var dirty = false
    /**
     * Marks an urgent flush deferred by the minimum gap; flushPendingUrgent retries it and any
     * completed flush clears it.
     */
    private var urgentPending = false
    /**
     * Initial capacity for the next encode, grown from the size of the last snapshot.
     */
    private var bytesHint = 4096
    /**
     * MIN_VALUE means no throttled urgent write has happened yet, so the first one is not
     * deferred.
     */
    private var lastUrgentAt: Long = Long.MIN_VALUE

    /** Number of snapshots actually persisted. */
    var flushes: Int = 0
        private set

    init {
        var discarded = false
        // A null initial snapshot starts empty; any exception from decode counts as corruption.
        initial?.let { runCatching { decode(it) }.onFailure { discarded = true } }
        if (discarded) {
            discardedCorruptSnapshot = true
            // decode may have filled some maps before throwing, so everything is cleared rather
            // than keeping half a snapshot.
            packets.clear(); seen.clear(); outgoing.clear(); inbox.clear()
            verification = null
            partner = null
        } else discardedCorruptSnapshot = false
    }

    override fun loadPackets(): List<StoredPacket> =
        packets.values.mapNotNull {
            // Rows whose bytes no longer decode are skipped instead of failing the whole load.
            runCatching {
                StoredPacket(Packet.decode(it.bytes), it.receivedAt, it.own, it.forwardedTo, it.source)
            }.getOrNull()
        }

    /**
     * Replaces any row with the same key. Example: an own MESSAGE with lifetimeSec 61 forces an
     * urgent flush, while one with 60 waits for the next regular flush.
     */
    override fun savePacket(packet: StoredPacket) {
        packets[packet.key] = Row(packet.packet.encode(), packet.receivedAt, packet.own, packet.forwardedTo.toSet(), packet.source)
        dirty = true
        // Own long-lived messages are persisted right away instead of waiting for the next flush.
        if (urgentFlushes &&
            packet.own &&
            packet.packet.type == PacketType.MESSAGE &&
            packet.packet.lifetimeSec > 60
        ) flush(urgent = true)
    }

    override fun deletePacket(id: PacketId) {
        // Removes the rows of every sender that used this id; dirty is set only if at least one
        // row existed.
        if (packets.keys.removeAll { it.id == id }) dirty = true
    }

    override fun deletePacket(id: PacketId, sender: NodeId) {
        if (packets.remove(PacketKey(id, sender)) != null) dirty = true
    }

    override fun loadSeen(): List<SeenRecord> =
        seen.map { SeenRecord(it.key.first, it.value, it.key.second) }

    override fun saveSeen(record: SeenRecord) {
        seen[record.packetId to record.sender] = record.expiresAt
        dirty = true
    }

    override fun deleteSeen(ids: Collection<PacketId>) {
        val drop = ids.toSet()
        // Drops seen entries for these ids under every sender, including the null-sender entry.
        if (seen.keys.removeAll { it.first in drop }) dirty = true
    }

    override fun deleteSeenRecords(records: Collection<SeenRecord>) {
        records.forEach { if (seen.remove(it.packetId to it.sender) != null) dirty = true }
    }

    override fun loadOutgoing(): List<OutgoingRecord> = outgoing.values.toList()

    override fun saveOutgoing(record: OutgoingRecord) {
        outgoing[record.packetId] = record; dirty = true
    }

    override fun deleteOutgoing(id: PacketId) {
        if (outgoing.remove(id) != null) dirty = true
    }

    override fun loadInbox(): List<InboxRecord> = inbox.values.mapNotNull {
        runCatching { InboxRecord(Packet.decode(it.first), it.second) }.getOrNull()
    }

    override fun saveInbox(record: InboxRecord) {
        // Keyed by the packet's key, so a later record for the same packet replaces the earlier
        // one.
        inbox[record.packet.key] = record.packet.encode() to record.receivedAt
        dirty = true
        // Inbox changes are persisted right away when configured to do so.
        if (flushInboxNow && urgentFlushes) flush(urgent = true)
    }

    override fun deleteInbox(id: PacketId) {
        if (inbox.keys.removeAll { it.id == id }) dirty = true
    }

    override fun deleteInbox(id: PacketId, sender: NodeId) {
        if (inbox.remove(PacketKey(id, sender)) != null) dirty = true
    }

    /**
     * Arrays are copied on load and save, so callers can't change stored state without going
     * through a save.
     */
    override fun loadVerificationState(): ByteArray? = verification?.copyOf()

    override fun saveVerificationState(state: ByteArray) {
        // Identical content returns without marking dirty, so repeated saves of unchanged state
        // cause no write.
        if (verification?.contentEquals(state) == true) return
        verification = state.copyOf(); dirty = true
    }

    override fun loadPartnerState(): ByteArray? = partner?.copyOf()

    override fun savePartnerState(state: ByteArray) {
        if (partner?.contentEquals(state) == true) return
        partner = state.copyOf(); dirty = true
    }

    fun flush() = flush(urgent = false)

    /** Writes a deferred urgent snapshot once the minimum gap since the last urgent write has elapsed. */
    fun flushPendingUrgent() {
        // Example: with a 5000 ms gap and the last urgent write at 10000, a call at 14000 does
        // nothing and one at 15000 writes.
        if (urgentPending && clock.nowMillis() - lastUrgentAt >= minUrgentGapMs) flush(urgent = true)
    }

    private fun flush(urgent: Boolean) {
        // Nothing changed since the last write, so a deferred urgent request is already satisfied.
        if (!dirty) {
            urgentPending = false
            return
        }
        // The gap throttles only urgent writes that go to persist; when persistNow is set, urgent
        // writes are never deferred.
        if (urgent && persistNow == null && minUrgentGapMs > 0) {
            val now = clock.nowMillis()
            // Example: gap 5000, last urgent write at 10000, now 12000: 2000 is below 5000, so the
            // write is deferred and marked pending.
            if (lastUrgentAt != Long.MIN_VALUE && now - lastUrgentAt < minUrgentGapMs) {
                urgentPending = true
                return
            }
            lastUrgentAt = now
        }
        val encoded = encode()
        if (urgent) (persistNow ?: persist)(encoded) else persist(encoded)
        flushes++
        dirty = false
        // A regular flush also satisfies a pending urgent one, because it writes the same full
        // state.
        urgentPending = false
    }

    fun encode(): ByteArray {
        val out = ByteWriter(bytesHint)
        val verification = verification
        val partner = partner
        // The lowest version that can hold the current blobs is written: 4 with neither blob, 5
        // with only verification state, VERSION once partner state exists.
        val version = when {
            partner != null -> VERSION
            verification != null -> 5
            else -> 4
        }
        out.bytes(MAGIC).u8(version)
        // Each section starts with its entry count as u32, which decode uses for its repeat loops.
        out.u32(packets.size.toLong())
        packets.values.forEach {
            out.u32(it.bytes.size.toLong()).bytes(it.bytes).u64(it.receivedAt).u8(if (it.own) 1 else 0)
            out.u16(it.forwardedTo.size)
            it.forwardedTo.forEach { id -> out.bytes(id.toByteArray()) }
            val source = it.source?.encodeToByteArray()
            // A source longer than MAX_SOURCE_BYTES in UTF-8 is written as absent and loads back
            // as null.
            if (source == null || source.size > MAX_SOURCE_BYTES) out.u8(0)
            else out.u8(1).u16(source.size).bytes(source)
        }
        out.u32(seen.size.toLong())
        seen.forEach { (key, expires) ->
            out.bytes(key.first.toByteArray()).u64(expires)
            // Flag byte 1 precedes a sender id; 0 stands for a null sender.
            key.second?.let { out.u8(1).bytes(it.toByteArray()) } ?: out.u8(0)
        }
        out.u32(outgoing.size.toLong())
        outgoing.values.forEach {
            // Status is stored by ordinal, so reordering MessageStatus changes how existing
            // snapshots decode.
            out.bytes(it.packetId.toByteArray()).bytes(it.destination.toByteArray())
                .u8(it.type.code).u8(it.status.ordinal).u64(it.createdAt).u64(it.expiresAt)
        }
        out.u32(inbox.size.toLong())
        inbox.values.forEach { (bytes, receivedAt) -> out.u32(bytes.size.toLong()).bytes(bytes).u64(receivedAt) }
        if (partner != null) {
            // In the partner layout the verification size is always written first, as 0 when there
            // is none.
            out.u32((verification?.size ?: 0).toLong())
            verification?.let { out.bytes(it) }
            out.u32(partner.size.toLong()).bytes(partner)
        } else if (verification != null) {
            out.u32(verification.size.toLong()).bytes(verification)
        }
        // Example: an 8000-byte snapshot sets the next hint to 8000 + 1000 + 64 = 9064.
        return out.toByteArray().also { bytesHint = it.size + it.size / 8 + 64 }
    }

    private fun decode(data: ByteArray) {
        val input = ByteReader(data)
        // Any failed require or read throws, which the constructor treats as a corrupt snapshot.
        require(input.bytes(MAGIC.size).contentEquals(MAGIC)) { "not a HOP store snapshot" }
        val version = input.u8()
        // Older versions lack later fields: source flags before 4, seen senders before 3, inbox
        // before 2, trailing blobs before 5.
        require(version in 1..VERSION) { "unknown store snapshot version $version" }
        repeat(input.u32().toInt()) {
            val bytes = input.bytes(input.u32().toInt())
            val receivedAt = input.u64()
            val own = input.u8() == 1
            // Node ids are read back as fixed 32-byte values, and packet ids below as 16-byte
            // values.
            val forwarded = List(input.u16()) { NodeId(input.bytes(32)) }.toSet()
            val source = if (version >= 4 && input.u8() == 1) {
                val length = input.u16()
                input.bytes(length).decodeToString()
            } else null
            // Packet bytes are decoded here to derive the key, so one undecodable packet fails the
            // whole snapshot.
            packets[Packet.decode(bytes).key] = Row(bytes, receivedAt, own, forwarded, source)
        }
        repeat(input.u32().toInt()) {
            val packetId = PacketId(input.bytes(16)); val expires = input.u64()
            val sender = if (version >= 3 && input.u8() == 1) NodeId(input.bytes(32)) else null
            seen[packetId to sender] = expires
        }
        repeat(input.u32().toInt()) {
            val id = PacketId(input.bytes(16)); val dest = NodeId(input.bytes(32))
            // An unknown type code or status ordinal aborts the decode.
            val type = PacketType.fromCode(input.u8()) ?: error("unknown packet type")
            outgoing[id] = OutgoingRecord(
                id, dest, type, MessageStatus.entries[input.u8()], input.u64(), input.u64(),
            )
        }
        if (version >= 2) repeat(input.u32().toInt()) {
            val bytes = input.bytes(input.u32().toInt())
            inbox[Packet.decode(bytes).key] = bytes to input.u64()
        }
        if (version == 5) {
            val size = input.u32()
            // In version 5 a size of 0 is an empty verification state, while version 6 uses size 0
            // for no verification state.
            require(size in 0..MAX_VERIFICATION_BYTES) { "verification state size" }
            verification = input.bytes(size.toInt())
        }
        if (version == VERSION) {
            val verificationSize = input.u32()
            require(verificationSize <= MAX_VERIFICATION_BYTES) { "verification state size" }
            if (verificationSize > 0) verification = input.bytes(verificationSize.toInt())
            val partnerSize = input.u32()
            require(partnerSize in 0..MAX_PARTNER_BYTES) { "partner state size" }
            partner = input.bytes(partnerSize.toInt())
        }
        // Bytes left over after the expected sections make the snapshot count as corrupt.
        require(input.remaining == 0) { "trailing bytes" }
    }

    private companion object {
        const val VERSION = 6
        /**
         * Caps of 1 MiB for verification state and 4 MiB for partner state, enforced when
         * decoding.
         */
        const val MAX_VERIFICATION_BYTES = 1L shl 20
        const val MAX_PARTNER_BYTES = 4L shl 20
        const val MAX_SOURCE_BYTES = 256
        val MAGIC = byteArrayOf('H'.code.toByte(), 'O'.code.toByte(), 'P'.code.toByte(), 'S'.code.toByte())
    }
}
