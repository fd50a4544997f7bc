package app.hop.android.model

import app.hop.core.model.GeoPoint

/**
 * A set cancelledAtSec overrides everything else; otherwise a null reach means spreading, zero
 * means waiting, and above zero means reached.
 */
data class MySos(
    val id: String,
    val atSec: Long,
    val text: String?,
    val reach: Int?,
    val farthestHops: Int,
    val cancelledAtSec: Long?,
    val location: GeoPoint? = null,
    val locatedAtMs: Long? = null,
    // Ids of the packets sent for this alarm; just the alarm's own id by default.
    val packetIds: List<String> = listOf(id),
    val sharing: Boolean = false,
    val updatesSent: Int = 0,
    // How many SOS contacts this was also posted to over the internet.
    val contactsNotified: Int = 0,
    // Not sent yet; waiting for the network.
    val queued: Boolean = false,
)
