/*
 * Room data access for two tables, messages and contacts. Both message reads sort by atSec and use
 * rowid to break ties, so equal timestamps keep insertion order. messageMeta returns every listed
 * column except image, which it turns into a hasImage flag; image bytes are then fetched one id at
 * a time through image.
 */
package app.hop.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppDao {
    /**
     * With REPLACE, a row that conflicts on a key is deleted and the new row inserted, so every
     * column takes the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMessage(row: MessageRow)

    @Query("SELECT * FROM messages ORDER BY atSec, rowid")
    fun messages(): List<MessageRow>

    @Query("SELECT id, peer, outgoing, text, atSec, status, statusAtSec, expiresAtSec, hops, readSent, kind, image IS NOT NULL AS hasImage, replyToId, replyPreview, deleteAtSec, disappearAfterReadSec, failure, sentAtSec FROM messages ORDER BY atSec, rowid")
    fun messageMeta(): List<MessageMeta>

    /**
     * Changes only delivery-state columns, leaving peer, text and image as they were; an unknown
     * id updates nothing.
     */
    @Query("UPDATE messages SET status = :status, statusAtSec = :statusAtSec, expiresAtSec = :expiresAtSec, readSent = :readSent, deleteAtSec = :deleteAtSec, failure = :failure WHERE id = :id")
    fun updateMessageState(id: String, status: String?, statusAtSec: Long?, expiresAtSec: Long?, readSent: Boolean, deleteAtSec: Long?, failure: String?)

    @Query("SELECT image FROM messages WHERE id = :id")
    fun image(id: String): ByteArray?

    @Query("SELECT COUNT(*) FROM messages WHERE id=:id")
    fun messageCount(id: String): Int

    /** Removes every message of the peer's conversation. */
    @Query("DELETE FROM messages WHERE peer = :peer")
    fun deleteConversation(peer: String)

    @Query("DELETE FROM messages WHERE id = :id")
    fun deleteMessage(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertContact(row: ContactRow)

    @Query("SELECT * FROM contacts")
    fun contacts(): List<ContactRow>

    /**
     * Returns null when no contact has this key.
     */
    @Query("SELECT * FROM contacts WHERE key=:key")
    fun contact(key: String): ContactRow?

    @Query("DELETE FROM contacts WHERE key=:key")
    fun deleteContact(key: String)
}
