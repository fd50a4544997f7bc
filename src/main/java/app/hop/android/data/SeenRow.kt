package app.hop.android.data

import androidx.room.Entity

/**
 * The key is the packet id with its sender. An empty sender means the record had none.
 */
@Entity(tableName = "seen", primaryKeys = ["id", "sender"])
class SeenRow(
    val id: String,
    val sender: String,
    val expiresAt: Long,
)
