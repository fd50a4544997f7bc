/*
 * Gathers, in its constructor, the mesh engine state that a publish needs: network view, link and
 * traffic counters, last-heard times, partner certificates and lapses, nearby partner posts, the
 * node's own partner state and nearby voice rooms. Every value is read once when the object is
 * built, so later reads do not query the engine again. nodeIds limits the per-node partner
 * lookups, and withPosts, point and countryCode control the post queries. The controller supplies
 * verified contacts and node-id parsing, and choices supplies the blocked partner ids.
 */
package app.hop.android.real

import app.hop.android.model.LinkKind
import app.hop.android.partner.PartnerChoices
import app.hop.android.partner.PartnerLapse
import app.hop.core.model.GeoPoint
import app.hop.core.model.NodeId
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerId
import app.hop.core.partner.PartnerProfile
import app.hop.core.partner.PartnerStatus
import app.hop.core.partner.VisiblePartnerPost
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.PushRegisterPayload
import app.hop.mesh.MeshEngine
import app.hop.mesh.MeshStats
import app.hop.mesh.NetworkView
import app.hop.mesh.VoiceRoomInfo

/**
 * Stan silnika potrzebny do publikacji, zebrany za jednym razem.
 */
internal class PublishSnapshot(
    engine: MeshEngine,
    controller: RealController,
    nodeIds: Set<String>,
    withPosts: Boolean,
    point: GeoPoint?,
    countryCode: String?,
    choices: PartnerChoices,
) {
    val view: NetworkView = engine.networkView()
    val links: List<MeshEngine.LinkInfo> = engine.links()
    val stats: MeshStats = engine.stats
    val profile: ProfileCard = engine.profile
    val stored: Int = engine.storedPacketCount
    val seen: Int = engine.seenCount
    val routes: Int = engine.routes().size
    val known: Int = engine.knownProfiles().size
    val sent: Long = stats.packetsSent
    val received: Long = stats.packetsReceived
    val relayed: Long = stats.packetsRelayed
    val dups: Long = stats.droppedDuplicates
    /**
     * Keyed by the drop reason's name, not by the reason value itself.
     */
    val drops: Map<String, Long> = stats.dropCounts().entries.associate { (r, n) -> r.name to n }
    /**
     * Covers only verified contacts; a value is null when the engine gives no last-heard time for
     * that node.
     */
    val heard: Map<String, Long?> = controller.verified.associateWith { engine.lastHeardFrom(NodeId.fromHex(it)) }
    val internetRoute = engine.internetRoutePeers().map { it.hex() }.toSet()
    /**
     * Keyed by the hex ids of peers that currently have an internet route.
     */
    val internetHeard: Map<String, Long?> = internetRoute.associateWith { engine.lastHeardOverInternet(NodeId.fromHex(it)) }
    // Rodzaje łączy każdego bezpośredniego sąsiada, bez transportów nieznanych aplikacji.
    val linkKinds: Map<String, Set<LinkKind>> = engine.directPeers().associate { peer ->
        peer.nodeId.hex() to peer.transports.mapNotNull(LinkKind::of).toSet()
    }
    // Czy czeka któraś własna wiadomość utworzona w ciągu ostatnich dziesięciu minut.
    val freshPending = System.currentTimeMillis().let { now ->
        engine.pendingOwnMessages().any {
            // The comparison is strict, so a message 540 000 ms old counts and one exactly 600 000
            // ms old does not.
            now - it.createdAt < 600_000L
        }
    }
    val fcmRelay = engine.relayOffersPush(PushRegisterPayload.Provider.FCM)
    val partnerNames = engine.partnerNames()
    // Certyfikaty partnerskie tylko dla podanych węzłów.
    val partnerCerts: Map<String, PartnerCert> = nodeIds.mapNotNull { h ->
        val id = controller.nodeOrNull(h) ?: return@mapNotNull null
        // Nodes that fail to parse or have no partner certificate get no entry.
        engine.partnerOf(id)?.let { h to it }
    }.toMap()
    val partnerLapses: Map<String, PartnerLapse> = nodeIds.mapNotNull { h ->
        val id = controller.nodeOrNull(h) ?: return@mapNotNull null
        // Only revoked and expired statuses make an entry; an expired one is dropped when no last
        // certificate is known.
        when (engine.partnerStatus(id)) {
            PartnerStatus.REVOKED -> h to PartnerLapse.Revoked
            PartnerStatus.EXPIRED ->
                engine.lastPartnerCertOf(id)?.let { h to PartnerLapse.Expired(it.expiresAt) }
            else -> null
        }
    }.toMap()
    /**
     * One entry per distinct partner among the certificates; the value is null when the engine has
     * no profile for it.
     */
    val partnerProfiles: Map<PartnerId, PartnerProfile?> = partnerCerts.values.map { it.partnerId }.distinct()
        .associateWith { engine.partnerProfile(it) }
    // Posty partnerów w pobliżu, bez partnerów odwołanych.
    val posts: List<VisiblePartnerPost> =
        if (withPosts)
            /**
             * At most 64 posts are asked for; ownPosts runs the same query again with its own
             * filter.
             */
            engine
                .visiblePartnerPosts(point, countryCode, 64)
                .filter { !engine.partnerRevoked(it.post.partnerId) }
        else emptyList()
    /**
     * One entry per distinct partner left after the revocation filter.
     */
    val postNodes: Map<PartnerId, List<String>> =
        posts.map { it.post.partnerId }.distinct().associateWith { pid ->
            engine.nodesOfPartner(pid).map { it.hex() }
        }
    // Węzły zablokowanych partnerów; niepoprawny identyfikator nie daje żadnego węzła.
    val blockedNodes: List<String> = choices.blocked.keys.flatMap { h ->
        runCatching { engine.nodesOfPartner(app.hop.core.partner.PartnerId.fromHex(h)) }
            .getOrDefault(emptySet()).map { it.hex() }
    }
    val ownCert = engine.partnerCert
    /**
     * Asks the engine for the partner certificate of this node's own id, separately from the raw
     * ownCert.
     */
    val ownValid = engine.partnerOf(engine.nodeId)
    val ownStatus = engine.ownPartnerStatus()
    val ownProfile: PartnerProfile? = ownCert?.let { engine.partnerProfile(it.partnerId) }
    // Własne posty widoczne z tego samego miejsca i zapytania.
    val ownPosts: List<VisiblePartnerPost> = ownCert?.let { cert ->
        engine
            .visiblePartnerPosts(point, countryCode, 64)
            .filter { it.post.partnerId == cert.partnerId }
    } ?: emptyList()
    val rooms: List<VoiceRoomInfo> = engine.voiceRoomsNearby()
    /**
     * Rooms without a partner are left out; if two rooms share a host, toMap keeps the later one.
     */
    val roomPartners: Map<String, PartnerCert> = rooms.mapNotNull { r -> r.partner?.let { r.host.hex() to it } }.toMap()
}
