package app.hop.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppDao {
    /**
     * A row that conflicts on a unique key is replaced whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMessage(row: MessageRow)

    @Query("SELECT * FROM messages ORDER BY at ASC")
    fun messages(): List<MessageRow>

    @Query("SELECT island_id, normalized_hash FROM messages WHERE normalized_hash IS NOT NULL")
    fun messageMeta(): List<MessageMeta>

    /**
     * Writes all six columns at once, and a null argument clears its column, so callers must pass
     * current values to keep them.
     */
    @Query("UPDATE messages SET status=:status, sent_confirmed_at=:statusAtSec, expires_at=:expiresAtSec, read_sent=:readSent, delete_at=:deleteAtSec, send_failure=:failure WHERE id=:id")
    fun updateMessageState(id: String, status: String?, statusAtSec: Long?, expiresAtSec: Long?, readSent: Boolean, deleteAtSec: Long?, failure: String?)

    @Query("SELECT image_data FROM messages WHERE id=:id")
    fun image(id: String): ByteArray?

    @Query("SELECT COUNT(*) FROM messages WHERE id=:id")
    fun messageCount(id: String): Int

    /**
     * Removes the peer's own rows and also every row whose conversation key has the form
     * "<peer>/thread/…".
     */
    @Query("DELETE FROM messages WHERE conversation_key = :peer OR conversation_key LIKE :peer || '/thread/%'")
    fun deleteConversation(peer: String)

    @Query("DELETE FROM messages WHERE id = :id")
    fun deleteMessage(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertContact(row: ContactRow)

    @Query("SELECT * FROM contacts")
    fun contacts(): List<ContactRow>

    @Query("SELECT * FROM contacts WHERE key=:key")
    fun contact(key: String): ContactRow?

    @Query("DELETE FROM contacts WHERE key=:key")
    fun deleteContact(key: String)
}
