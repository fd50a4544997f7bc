/*
 * Implements MeshStore on Room through MeshDao by converting mesh records to and from flat rows
 * keyed by hex strings. Packets and inbox entries are stored as encoded bytes and decoded on load.
 * Rows that fail to decode are deleted as they are met, so a load also prunes the table. Seen
 * records store a missing sender as an empty string so it can sit in the composite key.
 * Verification and partner state are byte blobs saved as copies under id 0.
 */
package app.hop.android.data

import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.protocol.Packet
import app.hop.mesh.InboxRecord
import app.hop.mesh.MeshStore
import app.hop.mesh.OutgoingRecord
import app.hop.mesh.SeenRecord
import app.hop.mesh.StoredPacket

class RoomMeshStore(private val dao: MeshDao) : MeshStore {
    /**
     * The integer division drops any tail shorter than 32 bytes, so a 70-byte blob yields 2 ids.
     */
    override fun loadPackets(): List<StoredPacket> =
        dao.packets().mapNotNull { row ->
            runCatching {
                // forwardedTo holds node ids packed back to back, 32 bytes each
                val forwardedTo = (0 until row.forwardedTo.size / 32).map { index ->
                    NodeId(row.forwardedTo.copyOfRange(index * 32, (index + 1) * 32))
                }
                StoredPacket(
                    packet = Packet.decode(row.bytes),
                    receivedAt = row.receivedAt,
                    own = row.own,
                    forwardedTo = forwardedTo.toSet(),
                    source = row.source,
                )
            }.getOrElse {
                // A row whose bytes or node ids fail to parse is removed by its id and sender and
                // then skipped, so one bad row does not fail the whole load.
                dao.deletePacket(row.id, row.sender)
                null
            }
        }

    override fun savePacket(packet: StoredPacket) {
        // Builds the packed form that loadPackets reads back: node i fills bytes i*32 until
        // (i+1)*32, so three nodes take 96 bytes in the set's iteration order.
        val forwardedTo = ByteArray(packet.forwardedTo.size * 32)
        packet.forwardedTo.forEachIndexed { index, nodeId ->
            nodeId.toByteArray().copyInto(forwardedTo, index * 32)
        }
        dao.upsertPacket(
            PacketRow(
                id = packet.packet.packetId.hex(),
                sender = packet.packet.senderId.hex(),
                bytes = packet.packet.encode(),
                receivedAt = packet.receivedAt,
                own = packet.own,
                forwardedTo = forwardedTo,
                source = packet.source,
            ),
        )
    }

    /**
     * Passes only the id to the DAO, while the overload below passes both halves of the id-sender
     * key.
     */
    override fun deletePacket(id: PacketId) {
        dao.deletePacketsWithId(id.hex())
    }

    override fun deletePacket(id: PacketId, sender: NodeId) {
        dao.deletePacket(id.hex(), sender.hex())
    }

    /**
     * Unlike packets and inbox, rows that fail to parse are skipped here but not deleted.
     */
    override fun loadSeen(): List<SeenRecord> =
        dao.seen().mapNotNull { row ->
            runCatching {
                SeenRecord(
                    packetId = PacketId.fromHex(row.id),
                    expiresAt = row.expiresAt,
                    sender = row.sender.takeIf(String::isNotEmpty)?.let(NodeId::fromHex),
                )
            }.getOrNull()
        }

    override fun saveSeen(record: SeenRecord) {
        // A null sender becomes an empty string, the inverse of the takeIf in loadSeen.
        dao.upsertSeen(SeenRow(record.packetId.hex(), record.sender?.hex().orEmpty(), record.expiresAt))
    }

    override fun deleteSeen(ids: Collection<PacketId>) {
        // Ids go to the DAO in batches of 500, so 1,201 ids make three calls of 500, 500 and 201,
        // and an empty collection makes none.
        ids.map { it.hex() }.chunked(500).forEach(dao::deleteSeen)
    }

    override fun deleteSeenRecords(records: Collection<SeenRecord>) {
        // Returns early so the DAO is never called with an empty list.
        if (records.isEmpty()) return
        // Rows are rebuilt with the same key mapping as saveSeen so they match what was stored.
        dao.deleteSeenRows(records.map { SeenRow(it.packetId.hex(), it.sender?.hex().orEmpty(), it.expiresAt) })
    }

    override fun loadOutgoing(): List<OutgoingRecord> =
        dao.outgoing().mapNotNull { row ->
            val type = PacketType.fromCode(row.type) ?: return@mapNotNull null
            val status = runCatching { MessageStatus.valueOf(row.status) }.getOrNull() ?: return@mapNotNull null
            OutgoingRecord(
                packetId = PacketId.fromHex(row.id),
                destination = NodeId.fromHex(row.destination),
                type = type,
                status = status,
                createdAt = row.createdAt,
                expiresAt = row.expiresAt,
            )
        }

    override fun saveOutgoing(record: OutgoingRecord) {
        dao.upsertOutgoing(
            OutgoingRow(
                id = record.packetId.hex(),
                destination = record.destination.hex(),
                type = record.type.code,
                status = record.status.name,
                createdAt = record.createdAt,
                expiresAt = record.expiresAt,
            ),
        )
    }

    override fun deleteOutgoing(id: PacketId) {
        dao.deleteOutgoing(id.hex())
    }

    override fun loadInbox(): List<InboxRecord> =
        dao.inbox().mapNotNull { row ->
            runCatching {
                InboxRecord(
                    packet = Packet.decode(row.bytes),
                    receivedAt = row.receivedAt,
                )
            }.getOrElse {
                // As in loadPackets, an undecodable inbox row is deleted by id and sender and left
                // out of the result.
                dao.deleteInbox(row.id, row.sender)
                null
            }
        }

    override fun saveInbox(record: InboxRecord) {
        dao.upsertInbox(
            InboxRow(
                id = record.packet.packetId.hex(),
                sender = record.packet.senderId.hex(),
                bytes = record.packet.encode(),
                receivedAt = record.receivedAt,
            ),
        )
    }

    override fun deleteInbox(id: PacketId) {
        dao.deleteInboxWithId(id.hex())
    }

    override fun deleteInbox(id: PacketId, sender: NodeId) {
        dao.deleteInbox(id.hex(), sender.hex())
    }

    override fun loadVerificationState(): ByteArray? = dao.verificationState()

    override fun saveVerificationState(state: ByteArray) {
        // Stores a copy so later writes to the caller's array do not reach the row; every save
        // uses the same key, id 0.
        dao.upsertVerification(VerificationRow(id = 0, state = state.copyOf()))
    }

    override fun loadPartnerState(): ByteArray? = dao.partnerState()

    override fun savePartnerState(state: ByteArray) {
        dao.upsertPartnerState(PartnerStateRow(id = 0, state = state.copyOf()))
    }
}
