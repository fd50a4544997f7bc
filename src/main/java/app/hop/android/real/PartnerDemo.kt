package app.hop.android.real

import app.hop.core.model.GeoPoint
import app.hop.core.protocol.ProfileCard

/**
 * Demo content: a feed, profile cards, broadcasts, messages and related
 * fixture data.
 */
class PartnerDemo(
    val feed: ByteArray? = null,

    val cards: List<ProfileCard> = emptyList(),

    val broadcasts: List<Broadcast> = emptyList(),
    val messages: List<Message> = emptyList(),

    val ownCertFor: ((ByteArray) -> ByteArray?)? = null,

    /** Logo bytes by key. */
    val logos: Map<String, ByteArray> = emptyMap(),

    val position: GeoPoint? = null,

    val verified: List<ProfileCard> = emptyList(),
) {
    /**
     * Defaults let a fixture give only card and text. That makes a one-hop broadcast with 23
     * minutes left.
     */
    class Broadcast(val card: ProfileCard, val text: String, val hops: Int = 1, val minutesLeft: Int = 23)

    /** One line of a thread. */
    class Message(val card: ProfileCard, val text: String, val outgoing: Boolean = false, val agoSec: Long = 120, val sentAgoSec: Long? = null)
}
