package app.hop.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key is the packet id alone. An empty sender means the record had none.
 */
@Entity(tableName = "seen")
class SeenRow(
    @PrimaryKey val id: String,
    val sender: String,
    val expiresAt: Long,
)
