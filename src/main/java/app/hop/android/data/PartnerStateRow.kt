/*
 * Room row holding partner state bytes; the store writes it with id 0.
 */
package app.hop.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "partner_state")
class PartnerStateRow(
    @PrimaryKey val id: Int,
    val state: ByteArray,
)
