package app.hop.android.ui.orbit

import app.hop.android.model.RingNode

/**
 * Everything the renderer needs for one node list: the placed people, the placed online
 * nodes, the relay with its position, the overflow count, and the framing fit derived
 * from them.
 */
internal data class OrbitLayout(
    val people: List<OrbitPlaced>,
    val online: List<OrbitPlaced>,
    /** The relay node, if any. */
    val relay: RingNode?,
    val relayPos: Vec3?,
    val overflow: Int,
) {
    /** Auto-fit: zoom the whole formation in when it's small, out when it's wide. */
    val fit: Float
        get() =
            (1.38f / extent.coerceAtLeast(0.01f)).coerceIn(0.6f, 1f)

    val crowdAtRelay: Boolean get() = online.size > onlineRingCapacity(0)

    /**
     * People are searched first, so a key in both lists yields the person's position. An unknown
     * key gives null.
     */
    fun position(key: String): Vec3? =
        people.firstOrNull { it.node.key == key }?.pos
            ?: online.firstOrNull { it.node.key == key }?.pos

    val all: List<OrbitPlaced> get() = people + online

    /**
     * Radius the formation reaches from the origin: people, online nodes measured out
     * through the relay position, and the relay itself, each with a little padding.
     */
    val extent: Float
        get() {
            val pad = 0.05f // slack around each placed node
            // Online nodes are measured along the path through the relay, which is never shorter
            // than their straight distance. With no relay they count for nothing.
            val beyondRelay =
                relayPos?.let { r -> online.map { r.length() + (it.pos - r).length() + pad } } ?: emptyList()
            // An empty formation gives 0, which fit clamps to 1. An extent of 2.3 gives 0.6.
            return (
                people.map { it.pos.length() + pad } +
                    beyondRelay +
                    listOfNotNull(relayPos?.let { it.length() + 0.08f })
            ).maxOrNull() ?: 0f
        }
}
