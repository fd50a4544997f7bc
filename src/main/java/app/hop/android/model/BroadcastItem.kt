package app.hop.android.model

/**
 * One broadcast message.
 */
data class BroadcastItem(
    val id: String,
    val author: Author,
    val authorKey: String,
    /** The name the author claimed. */
    val claimed: String,
    val text: String,
    val hops: Int,
    val atSec: Long,
    val expiresAtSec: Long,
    val mine: Boolean,
) {
    val from: String get() = author.shown
    /**
     * Joins authorKey and id, so equal ids from different authors still give different keys.
     */
    val key: String get() = "$authorKey/$id"
}
