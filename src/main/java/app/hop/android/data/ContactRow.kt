/*
 * Room entity for the contacts table, one row per key. card is kept as a nullable BLOB, and every
 * other column has a default, so a row can be built from key and card alone.
 */
package app.hop.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * As a data class, copy() can change one flag while keeping the other columns.
 */
@Entity(tableName = "contacts")
data class ContactRow(
    @PrimaryKey val key: String,
    @ColumnInfo(name = "card", typeAffinity = ColumnInfo.BLOB) val card: ByteArray?,
    val verified: Boolean = false,
    val accepted: Boolean = false,
    val blocked: Boolean = false,
    val unread: Int = 0,
    val pasted: Boolean = false,
    val mutual: Boolean = false,
    val nickname: String? = null,
    @ColumnInfo(name = "fullName") val fullName: String? = null,
    @ColumnInfo(name = "fullNameAt") val fullNameAt: Long = 0,
    @ColumnInfo(name = "hiddenFrom") val hiddenFrom: Boolean = false,
    @ColumnInfo(name = "verifiedAt") val verifiedAt: Long? = null,
    @ColumnInfo(name = "nearbyMuted") val nearbyMuted: Boolean = false,
)
