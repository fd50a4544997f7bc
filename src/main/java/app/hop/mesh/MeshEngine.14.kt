package app.hop.mesh

import app.hop.core.model.Capability
import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.RandomSource
import app.hop.core.model.TransportKind
import app.hop.core.protocol.Packet
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.RouteInfoPayload

class MeshEngine private constructor(
    private val clock: Clock,
    private val random: RandomSource,
    val config: MeshConfig,
    private val stats: MeshStats,
    private val listeners: MutableList<MeshListener>,
) {

    private val inFlight = HashMap<Long, InFlight>()

    private enum class FloodAdmission { ADMITTED, REFUSED, NEW_AUTHOR_BUDGET }

    private fun drop(reason: DropReason, detail: String? = null) {
        stats.drop(reason)
        // Duplicates are still counted in stats but are never logged, even when debugLogs is on.
        if (reason != DropReason.DUPLICATE && config.debugLogs) {
            log(MeshEvent.Log.Level.DEBUG, "drop $reason${detail?.let { ": $it" } ?: ""}")
        }
    }

    private fun log(level: MeshEvent.Log.Level, text: String) {
        // Only DEBUG text is gated by debugLogs. Other levels are always emitted.
        if (level == MeshEvent.Log.Level.DEBUG && !config.debugLogs) return
        emit(MeshEvent.Log(clock.nowMillis(), level, text))
    }

    // Iterates over a snapshot so listeners may (un)register while an event is delivered.
    private fun emit(event: MeshEvent) {
        for (listener in listeners.toList()) {
            // A listener that throws an Exception only bumps listenerFailures, and later listeners
            // still get the event.
            try {
                listener.onEvent(event)
            } catch (e: Exception) {
                stats.listenerFailures++
            }
        }
    }

    // ── Nested types ──────────────────────────────────────────────────────────

    private enum class LinkState { HANDSHAKING, ACTIVE }
    private class HubProof(val hub: NodeId, val at: Long)

    private class FloodAuthor(val bucket: TokenBucket, var newestCreatedAt: Long)

    private class Outgoing(val bytes: ByteArray, val storedId: PacketKey?, val ownMessage: Boolean) {
    }

    /** A frame in flight and the id of the link it was sent on. */
    private class InFlight(val linkId: String, val frame: Outgoing) {
    }

    private inner class Link(
        val id: String,
        val transport: TransportKind,
        val quality: Int,
        now: Long,
        val addressGroup: String?,
    ) {
        var state = LinkState.HANDSHAKING
        val challenge: ByteArray = random.nextBytes(16)
        var peer: NodeId? = null
        var peerCard: ProfileCard? = null
        var capabilities: Set<Capability> = emptySet()
        var version: Int = 1
        val openedAt: Long = now
        var lastRx: Long = now
        /**
         * Halving MIN_VALUE keeps "now - lastRouteInfo" from overflowing. For any non-negative now
         * the difference stays a large positive number, so the first check always sees it as
         * overdue.
         */
        var lastRouteInfo: Long = Long.MIN_VALUE / 2

        var offered: Set<PacketKey> = emptySet()
        var offeredIds: Set<PacketId> = emptySet()
        val transmitted: LinkedHashMap<PacketKey, Long> = linkedMapOf()
        val queue: PriorityScheduler<Outgoing> = PriorityScheduler()
        val missed: LinkedHashMap<PacketId, Long> = linkedMapOf()
        val resent: HashSet<PacketKey> = hashSetOf()
        val bucket: TokenBucket = TokenBucket(config.rateLimitBurst, config.rateLimitPerSecond, clock)
        val requested: LinkedHashMap<RequestedKey, Long> = linkedMapOf()
        /**
         * Burst is fixed at 256 and the refill rate is four times the link's own rate.
         */
        val requestedBucket: TokenBucket = TokenBucket(256, config.rateLimitPerSecond * 4.0, clock)

        var backlogged = false
        var rttMs: Long? = null
        var probeDeadline: Long? = null
        var offerSeq = 0
        var offeredAt = 0L
        var routeInfoDue = false
        var pendingRoutes: RouteInfoPayload? = null
        var candidate: NodeId? = null
        var peerActiveLinks: Int? = null
        var badRequested = 0

        var queuedControlBytes = 0

        var queuedDataBytes = 0
        var lastAdvertised: List<Pair<NodeId, Int>>? = null
        var lastRoutes: RouteInfoPayload? = null
        var echoSent = false
        var pingNonce: Long? = null
        var pingSentAt = 0L
        var probeSentAt = 0L
        var queueOverflow = false
        var peerExtended = false
        var lastRouteInfoRx: Long = Long.MIN_VALUE / 2

        var inFlight = 0
        val improveBucket: TokenBucket = TokenBucket(32, 2.0, clock)

        fun takeRequested(p: Packet): Boolean {
            if (requested.isEmpty()) return false
            // The exact key (packet id plus sender tag) is tried first, then the sender-less
            // wildcard. At most one entry is removed per call.
            return requested.remove(RequestedKey(p.packetId, p.senderId.tag())) != null ||
                requested.remove(RequestedKey(p.packetId, null)) != null
        }

        /**
         * Links that share an address group map to one "net:" source. Otherwise it falls back to
         * the peer hex once known, else the link id.
         */
        fun source(): String = addressGroup?.let { "net:$it" } ?: (peer?.hex() ?: id)
    }

    /** Snapshot of a link. */
    data class LinkInfo(
        val linkId: String,
        val transport: TransportKind,
        val peer: NodeId?,
        val active: Boolean,
        val queued: Int,
        val rttMs: Long?,
        val addressGroup: String? = null,
    )

    companion object {
        val CAPABILITIES: Set<Capability> = setOf(
            Capability.RELAY,
            Capability.STORE_AND_FORWARD,
            Capability.BROADCAST,
            Capability.SOS,
            Capability.READ_RECEIPTS,
            Capability.VOICE_ROOMS,
        )

        /**
         * For example, a node whose hex starts "a1b2" gets "HOP a1b2".
         */
        fun defaultName(node: NodeId): String = "HOP ${node.hex().take(4)}"
    }

}
