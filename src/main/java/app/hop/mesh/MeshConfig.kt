package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.partner.PartnerRootKey
import app.hop.core.partner.PartnerRoots

/**
 * Tunables for the mesh engine. Pure data.
 */
data class MeshConfig(
    val relayEnabled: Boolean = true,
    val fileRelayEnabled: Boolean = false,

    // Store
    val maxStorePackets: Int = 5000,
    val maxStoreBytes: Long = 20 * 1024 * 1024,
    val perOriginQuota: Int = 200,
    /** Capacity of the seen-packet set. */
    val seenCapacity: Int = 50_000,
    /** Cap on distinct cached remote-identity profiles. */
    val maxKnownProfiles: Int = 2_000,

    // Routing scheduler
    val routeInfoIntervalMs: Long = 30_000,
    val routeInfoMinGapMs: Long = 500,
    val routeTtlMs: Long = 90_000,

    // Epidemic
    val epidemicDelayMs: Long = 15_000,

    // Link scheduler durations
    val inventoryTimeoutMs: Long = 15_000,
    val pingIntervalMs: Long = 30_000,
    val linkTimeoutMs: Long = 90_000,
    val handshakeTimeoutMs: Long = 20_000,
    /** Data frames outstanding on one link before reporting congestion. */
    val sendWindow: Int = 8,

    // Quotas
    val rateLimitPerSecond: Double = 50.0,
    val rateLimitBurst: Int = 200,

    // Links
    val maxLinks: Int = 5,
    val linkReserve: Int = 2,

    // Queues
    /** Byte limit for queued control traffic. */
    val maxQueuedControlBytes: Int = 1 * 1024 * 1024,
    /** Byte limit for one link's queued frames. */
    val maxQueuedBytes: Int = 4 * 1024 * 1024,
    /** Cap on retained own ACKs. */
    val maxOwnAcks: Int = 2_000,
    /** Interval for advertising ACKs epidemically. */
    val ackEpidemicDelayMs: Long = 60_000,

    // Partial epidemic for unrouted traffic
    /** Initial spray hop count for unrouted frames. */
    val unroutedSprayHops: Int = 3,
    /** Wall time between widening steps while routes are still missing. */
    val unroutedWideningDelayMs: Long = 20_000,
    /** Hard ceiling on outward spray hops. */
    val unroutedMaxHops: Int = 4,

    // SOS and Hub mode
    /** Pinned hub node ids. */
    val trustedHubs: Set<NodeId> = emptySet(),
    /** How long a hub proof stays fresh. */
    val hubProofTtlMs: Long = 6 * 60 * 60 * 1000,
    /** Local SOS floodgate: bounded sends per author. */
    val sosPerAuthorBurst: Int = 3,
    val sosPerAuthorIntervalMs: Long = 10_000,
    /** Local Broadcast floodgate: bounded sends per author. */
    val broadcastPerAuthorBurst: Int = 5,
    val broadcastPerAuthorIntervalMs: Long = 30_000,
    /** Guards against an identity flood:
     *  - `floodNewAuthorsBurst`/`floodNewAuthorsPerMinute`: cap on how many
     *    never-before-seen authors are accepted.
     *  - `maxStoredBroadcasts`/`maxStoredSos`: caps on retained records. */
    val floodNewAuthorsBurst: Int = 20,
    val floodNewAuthorsPerMinute: Int = 20,
    val maxStoredSos: Int = 200,
    val maxStoredBroadcasts: Int = 1_000,

    /** Local voice-room quota per author. */
    val voiceRoomPerAuthorBurst: Int = 4,
    val voiceRoomPerAuthorIntervalMs: Long = 60_000,
    val maxStoredVoiceRooms: Int = 200,
    /** Cap on retained voice rooms. */
    val maxVoiceRooms: Int = 64,
    /** At most this many voice rooms per host. */
    val maxVoiceRoomsPerHost: Int = 2,

    /** Interval for spreading a fresh profile snapshot to peers. */
    val profileSpreadIntervalMs: Long = 60_000,
    val profileSpreadsPerMinute: Int = 30,

    val debugLogs: Boolean = false,
    val durableInbox: Boolean = false,
    val maxInbox: Int = 1_000,

    /** Partner root keys. */
    val partnerRoots: List<PartnerRootKey> = PartnerRoots.PRODUCTION,
    val voiceRooms: Boolean = true,

    /** Reachability window: an open link this recent counts as online. */
    val internetOnlineMs: Long = 11 * 60 * 1000,

    /** Source-freshness window for fallback internet traffic. */
    val internetFreshMs: Long = 2 * 60 * 1000,
    /** Source-freshness window for fallback internet traffic during outages. */
    val internetFallbackMs: Long = 10 * 1000,
) {
    companion object {
        /**
         * Maps a battery profile to a config. Only the routing, epidemic, ping and link-count
         * fields change; every other field keeps its default, so linkReserve stays 2 even when
         * maxLinks drops to 3. Because this when is an expression, it must cover every profile,
         * and a new profile has to get a branch here.
         */
        fun forProfile(profile: BatteryProfile): MeshConfig = when (profile) {
            // Each profile keeps two ratios: routeTtlMs is three times routeInfoIntervalMs, and
            // linkTimeoutMs is three times pingIntervalMs. Here that is 30_000 = 3 × 10_000 and
            // 45_000 = 3 × 15_000. Keep both ratios when tuning any branch.
            BatteryProfile.PERFORMANCE -> MeshConfig(
                routeInfoIntervalMs = 10_000,
                routeTtlMs = 30_000,
                epidemicDelayMs = 10_000,
                pingIntervalMs = 15_000,
                linkTimeoutMs = 45_000,
                maxLinks = 8,
            )
            // Uses the defaults as declared, so editing a default changes this profile too: route
            // TTL 90_000 against a 30_000 interval, link timeout 90_000 against a 30_000 ping.
            BatteryProfile.BALANCED -> MeshConfig()
            // Same ratios as the other profiles: 360_000 = 3 × 120_000 and 180_000 = 3 × 60_000.
            BatteryProfile.BATTERY_SAVER -> MeshConfig(
                routeInfoIntervalMs = 120_000,
                routeTtlMs = 360_000,
                epidemicDelayMs = 30_000,
                pingIntervalMs = 60_000,
                linkTimeoutMs = 180_000,
                maxLinks = 3,
            )
        }
    }
}
