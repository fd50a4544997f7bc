/*
 * Groups a post with optional profile, local flag, distance and radius.
 */
package app.hop.core.partner

data class VisiblePartnerPost(
    val post: PartnerPost,
    val profile: PartnerProfile?,
    val local: Boolean,
    val distanceMeters: Double?,
    val radiusMeters: Int? = null,
)
