/*
 * Room row for an encoded packet, keyed by id plus sender, with packed forwarded-to node ids.
 */
package app.hop.android.data

import androidx.room.Entity

@Entity(tableName = "packets", primaryKeys = ["id", "sender"])
class PacketRow(
    val id: String,
    val sender: String,
    val bytes: ByteArray,
    val receivedAt: Long,
    val own: Boolean,
    val forwardedTo: ByteArray,
    val source: String? = null,
)
