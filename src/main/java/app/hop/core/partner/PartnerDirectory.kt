package app.hop.core.partner

import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.Geo
import app.hop.core.model.GeoPoint
import app.hop.core.model.NodeId
import app.hop.core.protocol.Cbor
import app.hop.core.protocol.CborLimits

/**
 * Everything a node has learned about partners, under one roof: partner
 * certificates by node, partner names, the last partner feed, and the revocations
 * the feeds carried. Implements [PartnerRevocations] so the verifier applies those
 * revocations without ever seeing this class.
 *
 * Every list is hard-capped and the feed is replaced rather than accumulated.
 * Revoked serials are dated by when this node learned them and are pruned after
 * [SERIAL_KEEP_MS].
 */
class PartnerDirectory(
    crypto: CryptoProvider,
    roots: List<PartnerRootKey>,
    private val maxPartners: Int = MAX_PARTNERS,
) : PartnerRevocations {
    val verifier = PartnerVerifier(crypto, roots)

    private class Entry(
        val cert: PartnerCert,
        var learnedAt: Long,
        /** The revocation found for this exact cert, if any. */
        var revoked: PartnerProblem? = null,
    )

    /** Learned partner certs, by node id (insertion-ordered, count-capped). */
    private val certs = LinkedHashMap<NodeId, Entry>()

    /** Revoked partner-cert serials we have learned of, with when they were learned. */
    private val revokedSerials = LinkedHashMap<Long, Long>()

    /** Revoked partner ids, with effective time. */
    private val revokedPartners = LinkedHashMap<PartnerId, Long>()

    /** Revoked issuer serials. */
    private val revokedIssuers = LinkedHashSet<Long>()

    /** normalized → display name, bounded by [MAX_NAMES]. */
    private val names = LinkedHashMap<String, String>()

    /** Whether anything changed since the last [encode] (the caller persists then). */
    var dirty: Boolean = false
        private set

    override fun serialRevoked(serial: Long): Boolean = serial in revokedSerials

    override fun partnerRevokedAt(id: PartnerId): Long? = revokedPartners[id]

    override fun issuerRevoked(serial: Long): Boolean = serial in revokedIssuers

    // -- partner certs -----------------------------------------------------------

    /**
     * Offer a partner cert + claimed author key (as found in an envelope). Registers
     * it when it verifies for [authorKey], unless a held revocation covers it or a
     * newer current cert is already in hand. Returns the verify outcome, or null when
     * there was nothing to offer.
     */
    fun learn(certBytes: ByteArray?, authorKey: ByteArray, now: Long): CertCheck? {
        certBytes ?: return null
        val node =
            runCatching { NodeId.fromSigningKey(authorKey) }.getOrNull()
                ?: return CertCheck.Invalid(PartnerProblem.WRONG_SUBJECT)
        val known = certs[node]
        // Byte-identical to what we already hold: answer from the held entry
        // without verifying the bytes again.
        if (known != null &&
            known.cert.size == certBytes.size &&
            known.cert.encode().contentEquals(certBytes)
        ) {
            // The held bytes still go through the time and revocation rules for now, so an
            // identical cert can come back Invalid once expired or revoked. learnedAt, the name
            // list and dirty are left untouched.
            val verdict = known.revoked ?: verifier.rules(known.cert, now, this)
            return verdict?.let { CertCheck.Invalid(it, known.cert) }
                ?: CertCheck.Valid(known.cert)
        }
        val check = verifier.verifyCert(certBytes, authorKey, now, this)
        val cert = (check as? CertCheck.Valid)?.cert
        if (cert != null) {
            // A held revocation blocks any cert that is not newer than the revoked one.
            val entry = known
            if (entry != null) {
                val held = entry.revoked
                // Ties count as not newer, so re-issuing with the same issuedAt does not clear a
                // revocation.
                if (held != null && cert.issuedAt <= entry.cert.issuedAt) {
                    return CertCheck.Invalid(held, cert)
                }
            }
            // Replace the held cert when it is no longer current or the offered one is newer.
            val stillCurrent =
                entry?.revoked == null && entry?.let { verifier.rules(it.cert, now, this) } == null
            if (entry == null || !stillCurrent || cert.issuedAt > entry.cert.issuedAt) {
                // Remove before re-inserting: a LinkedHashMap keeps a key's original position on
                // overwrite, so this moves the node to the end and the eviction below drops the
                // entry replaced longest ago.
                certs.remove(node)
                certs[node] = Entry(cert, now)
                while (certs.size > maxPartners) certs.remove(certs.keys.first()) // evict oldest
                dirty = true
            }
            // The name is remembered whether or not the held cert was replaced.
            rememberName(cert.displayName)
        }
        return check
    }

    /** The current, unrevoked partner cert for [node] — or null. */
    fun partnerOf(node: NodeId, now: Long): PartnerCert? {
        val entry = certs[node] ?: return null
        if (entry.revoked != null) return null
        return entry.cert.takeIf { verifier.rules(it, now, this) == null }
    }

    /** What the locally held cert for [node] amounts to. */
    fun status(node: NodeId, now: Long): PartnerStatus {
        val entry = certs[node] ?: return PartnerStatus.NONE
        if (entry.revoked != null) return PartnerStatus.REVOKED
        return when (verifier.rules(entry.cert, now, this)) {
            null -> PartnerStatus.VALID
            PartnerProblem.EXPIRED -> PartnerStatus.EXPIRED
            PartnerProblem.REVOKED_SERIAL,
            PartnerProblem.REVOKED_PARTNER,
            PartnerProblem.REVOKED_ISSUER -> PartnerStatus.REVOKED
            else -> PartnerStatus.INVALID
        }
    }

    /** The newest cert in hand for [node], valid or not. */
    fun lastCertOf(node: NodeId): PartnerCert? = certs[node]?.cert

    /** The partner id a held cert names, even when expired or revoked. */
    fun partnerIdOf(node: NodeId): PartnerId? = certs[node]?.cert?.partnerId

    /** Every node id currently holding a cert for [id] (all of them, valid or not). */
    fun nodesOf(id: PartnerId): Set<NodeId> =
        LinkedHashMap<NodeId, Entry>()
            .apply { certs.forEach { (node, e) -> if (e.cert.partnerId == id) put(node, e) } }
            .keys
            .toSet()

    /** node id → currently valid partner cert (skips revoked/expired). */
    fun partners(now: Long): Map<NodeId, PartnerCert> =
        certs
            .mapNotNull { (node, e) ->
                val cert =
                    e.cert.takeIf { e.revoked == null && verifier.rules(it, now, this) == null }
                cert?.let { node to it }
            }.toMap()

    val partnerNames: List<String>
        get() = names.values.toList()

    // -- the feed ----------------------------------------------------------------

    /** The last partner feed accepted or restored. Null until then. */
    private var feed: PartnerFeed? = null

    /** The held partner feed, if any. */
    val currentFeed: PartnerFeed?
        get() = feed

    /** The sequence of the last accepted feed, handed to the verifier with each new one. */
    var lastSequence: Long? = null
        private set

    /** The issuer serial behind [feed]'s signature, persisted alongside the sequence. */
    var lastIssuerSerial: Long? = null
        private set

    /** The current feed's profile for [id]. */
    fun profile(id: PartnerId): PartnerProfile? = feed?.profile(id)

    /**
     * Offer a feed envelope. Accepted when the verifier accepts it; accepting applies
     * its revocations, learns its partner names, and replaces — never accumulates —
     * the feed itself.
     */
    fun acceptFeed(bytes: ByteArray, now: Long): FeedCheck {
        val check = verifier.verifyFeed(bytes, now, lastSequence, this, lastIssuerSerial)
        // A rejected feed changes nothing, and dirty stays as it was.
        val feed = (check as? FeedCheck.Valid)?.feed ?: return check
        this.feed = feed
        lastSequence = feed.sequence
        lastIssuerSerial = feed.issuer.serial
        // getOrPut keeps the first time a serial was learned, so feeds that keep listing it do not
        // extend its 31-day life. Once pruned, the next feed that lists it re-dates it to that
        // feed's acceptance.
        feed.revokedSerials.forEach { serial -> revokedSerials.getOrPut(serial) { now } }
        feed.revokedPartners.forEach { revoked ->
            revokedPartners[revoked.partnerId] =
                minOf(revoked.at, revokedPartners[revoked.partnerId] ?: Long.MAX_VALUE)
        }
        revokedIssuers.addAll(feed.revokedIssuers)
        feed.partners.forEach { rememberName(it.displayName) }
        // Apply the new revocations to certs this node already holds.
        markRevoked(now)
        prune(now)
        dirty = true
        return check
    }

    /**
     * The partner posts to surface on this node right now: area posts with an area
     * containing [position], plus country-wide posts for [countryCode]. Sorted local
     * first, then by smallest radius, then newest, capped at [max] (default
     * [MAX_VISIBLE_POSTS]). Empty with no feed held or once the feed has expired.
     */
    fun visiblePosts(
        now: Long,
        position: GeoPoint?,
        countryCode: String?,
        max: Int = MAX_VISIBLE_POSTS,
    ): List<VisiblePartnerPost> {
        val feed = feed ?: return emptyList()
        // The feed still counts at exactly expiresAt. A non-positive max yields nothing.
        if (now > feed.expiresAt || max <= 0) return emptyList()
        // Anything other than two letters after trimming disables country-wide posts. post.country
        // is compared as it stands, so it must already be upper case.
        val country = countryCode?.trim()?.uppercase()?.takeIf { it.length == 2 }
        val mine = mutableListOf<VisiblePartnerPost>()
        for (post in feed.posts) {
            // Both ends are inclusive.
            if (now !in post.startsAt..post.endsAt) continue
            // A partner revocation hides posts only from its effective time on. A future-dated one
            // leaves them visible until then.
            if ((revokedPartners[post.partnerId] ?: Long.MAX_VALUE) <= now) continue
            if (post.areas.isNotEmpty()) {
                position ?: continue
                val hit =
                    post.areas
                        .map { area -> area to Geo.distanceMeters(position, area.center) }
                        .filter { (area, distance) -> distance <= area.radiusM }
                if (hit.isNotEmpty()) {
                    mine +=
                        VisiblePartnerPost(
                            post = post,
                            profile = feed.profile(post.partnerId),
                            local = true,
                            distanceMeters = hit.minOf { it.second },
                            radiusMeters = hit.minOf { it.first.radiusM },
                        )
                }
            } else if (country != null && post.country == country) {
                // Country posts carry no radius. They sort after every local post, so the 0
                // fallback below only ties them with each other.
                mine += VisiblePartnerPost(post, feed.profile(post.partnerId), false, null)
            }
        }
        return mine
            .distinctBy { it.post.postId }
            .sortedWith(
                compareBy<VisiblePartnerPost> { !it.local } // local first
                    .thenBy { it.radiusMeters ?: 0 } // then most specific
                    .thenByDescending { it.post.startsAt }, // then newest
            ).take(max)
    }

    // -- internals ---------------------------------------------------------------

    /** Apply all currently-known revocations to the held certs. */
    private fun markRevoked(now: Long) {
        for (e in certs.values) {
            // A mark, once set, stays even after the revocation behind it is pruned or capped
            // away. Only a newer cert accepted by learn clears it.
            if (e.revoked != null) continue
            val cert = e.cert
            e.revoked =
                when {
                    // Checked from the broadest revocation down, so a cert hit by several is
                    // recorded as the issuer revocation.
                    cert.issuer.serial in revokedIssuers -> PartnerProblem.REVOKED_ISSUER
                    cert.serial in revokedSerials -> PartnerProblem.REVOKED_SERIAL
                    (revokedPartners[cert.partnerId] ?: Long.MAX_VALUE) <= now ->
                        PartnerProblem.REVOKED_PARTNER
                    else -> null
                }
        }
    }

    private fun rememberName(name: String) {
        val key = PartnerNames.normalize(name)
        if (key.isEmpty()) return
        // Same display name: moved to the end without marking dirty. A different spelling with the
        // same key replaces the stored one.
        if (names[key] == name) {
            names.remove(key)
            names[key] = name // LRU touch
            return
        }
        names.remove(key)
        names[key] = name
        while (names.size > MAX_NAMES) names.remove(names.keys.first())
        dirty = true
    }

    private fun prune(now: Long) {
        // Only serials expire by age. Revoked partners and issuers are bounded only by the size
        // caps below, which drop the oldest inserted.
        revokedSerials.entries.removeAll { now - it.value > SERIAL_KEEP_MS } // forget serials learned too long ago
        while (revokedSerials.size > MAX_REVOKED_SERIALS) revokedSerials.remove(revokedSerials.keys.first())
        while (revokedPartners.size > MAX_REVOKED_PARTNERS) revokedPartners.remove(revokedPartners.keys.first())
        while (revokedIssuers.size > MAX_REVOKED_ISSUERS) {
            revokedIssuers.remove(revokedIssuers.first())
        }
    }

    // -- persistence -------------------------------------------------------------

    fun encode(): ByteArray {
        // Cleared before building the bytes, so the caller must persist what is returned.
        dirty = false
        return Cbor.map(
            1 to Cbor.Int(VERSION),
            2 to
                Cbor.Array(
                    certs.values.map { e ->
                        Cbor.Array(listOfNotNull<Cbor>(Cbor.Bytes(e.cert.encode()), Cbor.Int(e.learnedAt), e.revoked?.let { Cbor.Int(it.ordinal.toLong()) }))
                    },
                ),
            3 to Cbor.Array(revokedSerials.map { (s, at) -> Cbor.Array(listOf(Cbor.Int(s), Cbor.Int(at))) }),
            4 to Cbor.Array(revokedPartners.map { (id, at) -> Cbor.Array(listOf(Cbor.Bytes(id.toByteArray()), Cbor.Int(at))) }),
            5 to Cbor.Array(revokedIssuers.map { Cbor.Int(it) }),
            6 to Cbor.Array(names.values.map { Cbor.Text(it) }),
            7 to lastSequence?.let(Cbor::Int),
            8 to feed?.encode()?.let(Cbor::Bytes),
            9 to lastIssuerSerial?.let(Cbor::Int),
        ).encode()
    }

    /**
     * Best-effort restore: anything unreadable, and any cert or feed whose chain does
     * not check out against the verifier, is skipped.
     */
    fun restore(state: ByteArray?, now: Long) {
        state ?: return
        val map =
            try {
                decodeMap(state, "partner state", STATE_LIMITS)
            } catch (e: PartnerFormatException) {
                return
            }

        fun Cbor.Map.list(key: Int): List<Cbor> = (this[key] as? Cbor.Array)?.items ?: emptyList()

        for (c in map.list(2)) {
            val a = (c as? Cbor.Array)?.items ?: continue
            // Only 2-element entries, or 3 with a revocation, are accepted.
            if (a.size < 2 || a.size >= 4) continue
            val cert = PartnerCert.decodeOrNull((a[0] as? Cbor.Bytes)?.value) ?: continue
            val at = (a[1] as? Cbor.Int)?.value ?: continue
            // An ordinal outside the enum still counts as revoked, as REVOKED_SERIAL, rather than
            // silently clearing the mark.
            val rev = (a.getOrNull(2) as? Cbor.Int)?.value?.let { PartnerProblem.entries.getOrNull(it.toInt()) ?: PartnerProblem.REVOKED_SERIAL }
            // Only the chain is checked here, not expiry or revocations; those are applied at
            // lookup time. A later entry for the same subject overwrites an earlier one in place.
            if (verifier.chain(cert) == null) certs[cert.subjectNodeId] = Entry(cert, at, rev)
        }
        for (c in map.list(3)) {
            val a = (c as? Cbor.Array)?.items?.takeIf { it.size == 2 } ?: continue
            val s = (a[0] as? Cbor.Int)?.value ?: continue
            val at = (a[1] as? Cbor.Int)?.value ?: continue
            revokedSerials[s] = at
        }
        for (c in map.list(4)) {
            val a = (c as? Cbor.Array)?.items?.takeIf { it.size == 2 } ?: continue
            val id = (a[0] as? Cbor.Bytes)?.value?.takeIf { it.size == 16 }?.let { PartnerId(it) } ?: continue
            val at = (a[1] as? Cbor.Int)?.value ?: continue
            revokedPartners[id] = at
        }
        for (c in map.list(5)) (c as? Cbor.Int)?.value?.let { revokedIssuers.add(it) }
        for (c in map.list(6)) {
            val name = (c as? Cbor.Text)?.value ?: continue
            val key = PartnerNames.normalize(name).takeIf { it.isNotEmpty() } ?: continue
            names[key] = name
        }
        // Kept even when the stored feed is dropped below, so an older feed cannot be accepted
        // afterwards.
        lastSequence = (map[7] as? Cbor.Int)?.value
        feed =
            (map[8] as? Cbor.Bytes)?.value?.let {
                runCatching { PartnerFeed.decode(it) }.getOrNull()
            }?.takeIf { verifier.feedChain(it) == null }
        lastIssuerSerial =
            (map[9] as? Cbor.Int)?.value
                // State without field 9: take the issuer from the feed when it
                // matches the stored sequence.
                ?: feed?.takeIf { lastSequence?.let { seq -> it.sequence == seq } == true }?.issuer?.serial
        // Restore fills the maps directly, bypassing the caps in learn and rememberName, so they
        // are enforced here.
        while (certs.size > maxPartners) certs.remove(certs.keys.first())
        while (names.size > MAX_NAMES) names.remove(names.keys.first())
        prune(now)
        // A restored state counts as saved, even though pruning may have dropped entries.
        dirty = false
    }

    companion object {
        private const val VERSION = 1L
        private val STATE_LIMITS = CborLimits(8, 200_000)

        const val MAX_PARTNERS = 1024
        const val MAX_NAMES = 1024
        const val MAX_REVOKED_SERIALS = 16_384
        const val MAX_REVOKED_PARTNERS = 4096
        const val MAX_REVOKED_ISSUERS = 256

        /** How long a learned revoked serial is kept (31 days). */
        private const val SERIAL_KEEP_MS = 31L * 24 * 3600_000

        /** The hard cap on posts surfaced at once. */
        const val MAX_VISIBLE_POSTS = 3
    }
}
