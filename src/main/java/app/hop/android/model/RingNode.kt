package app.hop.android.model

/**
 * One node in the circles view: its ring position plus the UI flags that decorate it
 * (hub/relay, online status, links).
 */
data class RingNode(
    val name: String,
    val hops: Int,
    val via: String?,
    val verified: Boolean,
    val key: String = name, // defaults to `name`
    val hub: Boolean = false,
    val relay: Boolean = false,
    val viaInternet: Boolean = false,
    val status: String? = null,
    val hidden: Boolean = false,
    val online: Boolean = false,
    val localLinks: Set<LinkKind> = emptySet(),
    val firstHop: Set<LinkKind> = emptySet(),
    /** When this peer was last heard from (epoch ms); null when unknown. */
    val lastSeenMs: Long? = null,
) {
    /**
     * Friendship is not stored separately: a node counts as a friend exactly when it is verified,
     * so the two always agree.
     */
    val friend: Boolean get() = verified
}
