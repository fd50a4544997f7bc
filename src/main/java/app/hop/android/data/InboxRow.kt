package app.hop.android.data

import androidx.room.Entity

/**
 * Queued copies of full packet bytes.
 */
@Entity(tableName = "inbox", primaryKeys = ["id", "sender"])
class InboxRow(
    val id: String,
    val sender: String,
    val bytes: ByteArray,
    val receivedAt: Long,
)
