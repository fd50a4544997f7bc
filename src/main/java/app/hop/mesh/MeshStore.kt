package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.PacketId

/** Durable state of one [MeshEngine]: stored packets, seen ids, own messages, inbox and the
 * verification and partner blobs. */
interface MeshStore {
    fun loadPackets(): List<StoredPacket>
    fun savePacket(packet: StoredPacket)
    /** Removes this id for every sender. */
    fun deletePacket(id: PacketId)
    fun deletePacket(id: PacketId, sender: NodeId)
    fun loadSeen(): List<SeenRecord>
    fun saveSeen(record: SeenRecord)
    fun deleteSeen(ids: Collection<PacketId>)
    fun deleteSeenRecords(records: Collection<SeenRecord>)
    fun loadOutgoing(): List<OutgoingRecord>
    fun saveOutgoing(record: OutgoingRecord)
    fun deleteOutgoing(id: PacketId)
    fun loadInbox(): List<InboxRecord>
    fun saveInbox(record: InboxRecord)
    fun deleteInbox(id: PacketId)
    fun deleteInbox(id: PacketId, sender: NodeId)
    /** [InviteBook] bytes, or null when none were saved. */
    fun loadVerificationState(): ByteArray?
    fun saveVerificationState(state: ByteArray)
    /** PartnerDirectory bytes, or null when none were saved. */
    fun loadPartnerState(): ByteArray?
    fun savePartnerState(state: ByteArray)
}
