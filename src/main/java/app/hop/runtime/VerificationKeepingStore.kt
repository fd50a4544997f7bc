/*
 * Wraps a MeshStore so that verification and partner state saved through it are kept as private
 * byte copies. Loads return a fresh copy of the kept bytes and read the inner store only while
 * nothing has been saved. Each save still writes through to the inner store. Packet, seen,
 * outgoing and inbox operations pass straight through.
 */
package app.hop.runtime

import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.mesh.InboxRecord
import app.hop.mesh.MeshStore
import app.hop.mesh.OutgoingRecord
import app.hop.mesh.SeenRecord
import app.hop.mesh.StoredPacket

/**
 * Keeps copies of the verification and partner state in memory, serving them before falling back
 * to [inner]. Every other persistence op delegates.
 */
class VerificationKeepingStore(private val inner: MeshStore) : MeshStore {
    /**
     * Null until the first saveVerificationState; once set, loads never consult the inner store
     * for this state.
     */
    private var kept: ByteArray? = null
    private var keptPartner: ByteArray? = null
    /**
     * Returning a copy keeps callers that mutate the array from altering the kept bytes.
     */
    override fun loadVerificationState(): ByteArray? = kept?.copyOf() ?: inner.loadVerificationState()
    /**
     * The copy is kept before the inner write, so if that write throws, later loads still return
     * the new state.
     */
    override fun saveVerificationState(state: ByteArray) { kept = state.copyOf(); inner.saveVerificationState(state) }
    override fun loadPartnerState(): ByteArray? = keptPartner?.copyOf() ?: inner.loadPartnerState()
    override fun savePartnerState(state: ByteArray) { keptPartner = state.copyOf(); inner.savePartnerState(state) }

    override fun savePacket(packet: StoredPacket) = inner.savePacket(packet)
    override fun loadPackets(): List<StoredPacket> = inner.loadPackets()
    override fun deletePacket(id: PacketId, sender: NodeId) = inner.deletePacket(id, sender)
    override fun deletePacket(id: PacketId) = inner.deletePacket(id)
    override fun saveSeen(record: SeenRecord) = inner.saveSeen(record)
    override fun loadSeen(): List<SeenRecord> = inner.loadSeen()
    override fun deleteSeen(ids: Collection<PacketId>) = inner.deleteSeen(ids)
    override fun deleteSeenRecords(records: Collection<SeenRecord>) = inner.deleteSeenRecords(records)
    override fun saveOutgoing(record: OutgoingRecord) = inner.saveOutgoing(record)
    override fun loadOutgoing(): List<OutgoingRecord> = inner.loadOutgoing()
    override fun deleteOutgoing(id: PacketId) = inner.deleteOutgoing(id)
    override fun saveInbox(record: InboxRecord) = inner.saveInbox(record)
    override fun loadInbox(): List<InboxRecord> = inner.loadInbox()
    override fun deleteInbox(id: PacketId) = inner.deleteInbox(id)
    override fun deleteInbox(id: PacketId, sender: NodeId) = inner.deleteInbox(id, sender)
}
