/*
 * Declares the Room queries for mesh state across six tables. Most tables get a full-table read,
 * an upsert that replaces any row with the same primary key, and deletes by key. The verification
 * and partner state tables each hold one blob at id 0.
 */
package app.hop.android.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Store backed by the on-device database. */
@Dao
interface MeshDao {
    @Query("SELECT * FROM packets")
    fun packets(): List<PacketRow>

    /**
     * REPLACE overwrites the row with the same (id, sender).
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertPacket(row: PacketRow)

    @Query("DELETE FROM packets WHERE id = :id AND sender = :sender")
    fun deletePacket(id: String, sender: String)

    /**
     * Removes the copies of this id from every sender.
     */
    @Query("DELETE FROM packets WHERE id = :id")
    fun deletePacketsWithId(id: String)

    // seen
    @Query("SELECT * FROM seen")
    fun seen(): List<SeenRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertSeen(row: SeenRow)

    /**
     * Matches on id only, so rows for that id are deleted for every sender.
     */
    @Query("DELETE FROM seen WHERE id IN (:ids)")
    fun deleteSeen(ids: List<String>)

    /**
     * Deletes by each row's full primary key.
     */
    @Delete
    fun deleteSeenRows(rows: List<SeenRow>)

    // outgoing
    @Query("SELECT * FROM outgoing")
    fun outgoing(): List<OutgoingRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertOutgoing(row: OutgoingRow)

    @Query("DELETE FROM outgoing WHERE id = :id")
    fun deleteOutgoing(id: String)

    // inbox
    @Query("SELECT * FROM inbox")
    fun inbox(): List<InboxRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertInbox(row: InboxRow)

    @Query("DELETE FROM inbox WHERE id = :id AND sender = :sender")
    fun deleteInbox(id: String, sender: String)

    /**
     * Deletes this id for all senders, unlike deleteInbox.
     */
    @Query("DELETE FROM inbox WHERE id = :id")
    fun deleteInboxWithId(id: String)

    // verification (single row id=0)
    @Query("SELECT state FROM verification WHERE id = 0")
    fun verificationState(): ByteArray?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertVerification(row: VerificationRow)

    // partner state (single row id=0), mirrors `verification`.
    @Query("SELECT state FROM partner_state WHERE id = 0")
    fun partnerState(): ByteArray?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertPartnerState(row: PartnerStateRow)
}
