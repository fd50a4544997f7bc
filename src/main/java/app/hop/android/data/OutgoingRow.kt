/*
 * Room row storing one outgoing packet's destination, type code, status name and timestamps.
 */
package app.hop.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outgoing")
class OutgoingRow(
    @PrimaryKey val id: String,
    val destination: String,
    val type: Int,
    val status: String,
    val createdAt: Long,
    val expiresAt: Long,
)
