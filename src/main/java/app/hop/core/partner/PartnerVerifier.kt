package app.hop.core.partner

import app.hop.core.crypto.CryptoProvider

/**
 * Verifies certificates and feeds against a **pinned** set of root keys - **pure**.
 *
 * It never touches the network, the clock, or a database. Time is
 * passed in. Revocation data is passed in. That keeps every rule
 * testable as a function: hand it bytes, a time, and a revocation
 * list, and get a deterministic answer.
 *
 * **The caller must supply `now`.** There is no default.
 */
class PartnerVerifier(
    private val crypto: CryptoProvider,
    roots: List<PartnerRootKey>,
) {

    /**
     * Copied, so later changes to the caller's list don't change which roots are trusted.
     */
    private val roots = roots.toList()

    // ---- certificates -------------------------------------------

    /** Verify a certificate whose subject must be `authorKey`. */
    fun verifyCert(
        bytes: ByteArray,
        authorKey: ByteArray,
        now: Long,
        revocations: PartnerRevocations = PartnerRevocations.NONE,
    ): CertCheck {
        val cert = try {
            PartnerCert.decode(bytes)
        } catch (e: PartnerFormatException) {
            return CertCheck.Invalid(e.problem)
        }
        return verifyCert(cert, authorKey, now, revocations)
    }

    fun verifyCert(
        cert: PartnerCert,
        authorKey: ByteArray,
        now: Long,
        revocations: PartnerRevocations = PartnerRevocations.NONE,
    ): CertCheck {
        if (!cert.isSubject(authorKey)) {
            return CertCheck.Invalid(PartnerProblem.WRONG_SUBJECT, cert)
        }
        // Cheap rules run first; the signatures are checked only if every rule passes, and the
        // result is Valid only when both find nothing.
        val problem = rules(cert, now, revocations) ?: chain(cert)
            ?: return CertCheck.Valid(cert)
        return CertCheck.Invalid(problem, cert)
    }

    /** The non-cryptographic rules. Null means they all passed. */
    fun rules(
        cert: PartnerCert,
        now: Long,
        revocations: PartnerRevocations,
    ): PartnerProblem? {
        val issuer = cert.issuer
        issuerRules(issuer, cert.issuedAt, now)?.let { return it }

        // An inverted range is reported as VALIDITY_TOO_LONG too.
        val lifetime = cert.expiresAt - cert.issuedAt
        // At most 30 days.
        if (cert.expiresAt < cert.issuedAt || lifetime > 2_592_000_000L) {
            return PartnerProblem.VALIDITY_TOO_LONG
        }
        // 15 minutes of clock skew are tolerated.
        if (now < cert.issuedAt - 900_000L) {
            return PartnerProblem.NOT_YET_VALID
        }
        // Still valid at exactly expiresAt.
        if (now > cert.expiresAt) {
            return PartnerProblem.EXPIRED
        }
        if (revocations.issuerRevoked(issuer.serial)) {
            return PartnerProblem.REVOKED_ISSUER
        }
        if (revocations.serialRevoked(cert.serial)) {
            return PartnerProblem.REVOKED_SERIAL
        }
        val revokedAt = revocations.partnerRevokedAt(cert.partnerId)
        // A partner revocation counts only from its timestamp on, inclusive; certs are accepted
        // before it.
        if (revokedAt != null && revokedAt <= now) {
            return PartnerProblem.REVOKED_PARTNER
        }
        return null
    }

    /**
     * The signatures. Two of them, and both matter:
     *
     *   - the root signs the issuer, and
     *   - the issuer signs the certificate.
     *
     * A chain missing either link proves nothing.
     */
    fun chain(cert: PartnerCert): PartnerProblem? {
        // The issuer link is checked first, so a bad issuer is reported before the cert's own
        // signature is tried.
        issuerSignature(cert.issuer)?.let { return it }
        if (!crypto.verifiesSafely(cert.issuer.issuerKey, cert.signingInput(), cert.getSignature())) {
            return PartnerProblem.BAD_SIGNATURE
        }
        return null
    }

    // ---- feeds --------------------------------------------------

    /**
     * Verify a feed. `lastSequence` is the highest sequence already
     * accepted for this issuer; a feed at or below it is a replay of
     * old data and is refused.
     */
    fun verifyFeed(
        bytes: ByteArray,
        now: Long,
        lastSequence: Long?,
        revocations: PartnerRevocations = PartnerRevocations.NONE,
        lastIssuerSerial: Long? = null,
    ): FeedCheck {
        val feed = try {
            PartnerFeed.decode(bytes)
        } catch (e: PartnerFormatException) {
            return FeedCheck.Invalid(e.problem)
        }
        // Order: time and revocation rules, then replay, then signatures.
        val problem = feedRules(feed, now, revocations)
            ?: (if (stale(feed, lastSequence, lastIssuerSerial)) PartnerProblem.STALE_SEQUENCE else null)
            ?: feedChain(feed)
        return if (problem == null) FeedCheck.Valid(feed)
        else FeedCheck.Invalid(problem, feed)
    }

    private fun stale(feed: PartnerFeed, lastSequence: Long?, lastIssuerSerial: Long?): Boolean {
        // No accepted history means nothing can be stale.
        if (lastSequence == null) return false
        // When the issuer serial changed, sequences aren't compared: an older serial is stale, a
        // newer one passes at any sequence.
        if (lastIssuerSerial != null && feed.issuer.serial != lastIssuerSerial) {
            return feed.issuer.serial < lastIssuerSerial
        }
        // Same or unknown issuer: the sequence must strictly exceed the last one.
        return feed.sequence <= lastSequence
    }

    fun feedRules(
        feed: PartnerFeed,
        now: Long,
        revocations: PartnerRevocations,
    ): PartnerProblem? {
        val issuer = feed.issuer
        issuerRules(issuer, feed.issuedAt, now)?.let { return it }
        val lifetime = feed.expiresAt - feed.issuedAt
        // At most 6 hours.
        if (feed.expiresAt < feed.issuedAt || lifetime > 21_600_000L) {
            return PartnerProblem.VALIDITY_TOO_LONG
        }
        if (now < feed.issuedAt - 900_000L) return PartnerProblem.NOT_YET_VALID
        if (now > feed.expiresAt) return PartnerProblem.EXPIRED
        // The issuer can be revoked by the passed-in data or by the feed's own revoked list.
        if (revocations.issuerRevoked(issuer.serial) || issuer.serial in feed.revokedIssuers) {
            return PartnerProblem.REVOKED_ISSUER
        }
        return null
    }

    fun feedChain(feed: PartnerFeed): PartnerProblem? {
        issuerSignature(feed.issuer)?.let { return it }
        if (!crypto.verifiesSafely(feed.issuer.issuerKey, feed.signingInput(), feed.signature)) {
            return PartnerProblem.BAD_SIGNATURE
        }
        return null
    }

    // ---- the issuer, which both certs and feeds carry -----------

    private fun issuerRules(issuer: IssuerCert, issuedAt: Long, now: Long): PartnerProblem? {
        PartnerRoots.find(roots, issuer.rootKeyId) ?: return PartnerProblem.UNKNOWN_ROOT
        // The issuing key is itself time-limited: at most 400 days.
        if (issuer.notAfter - issuer.notBefore > 34_560_000_000L) {
            return PartnerProblem.ISSUER_VALIDITY_TOO_LONG
        }
        // Bounds are inclusive on both ends.
        if (issuedAt < issuer.notBefore || issuedAt > issuer.notAfter) {
            return PartnerProblem.ISSUED_OUTSIDE_ISSUER_VALIDITY
        }
        // An expired issuer fails everything it signed, even items whose own window is still open.
        if (now > issuer.notAfter) return PartnerProblem.ISSUER_EXPIRED
        return null
    }

    /**
     * Encoded issuers whose root signature has already passed. This is the one piece of state that
     * outlives a call.
     */
    private var verifiedIssuers: List<ByteArray> = emptyList()

    private fun issuerSignature(issuer: IssuerCert): PartnerProblem? {
        val root = PartnerRoots.find(roots, issuer.rootKeyId) ?: return PartnerProblem.UNKNOWN_ROOT
        // We keep only a bounded cache of verified issuer bytes.
        val encoded = issuer.encode()
        // Whole encodings are compared, signature included, so a hit means the same signed bytes.
        if (verifiedIssuers.any { it.contentEquals(encoded) }) {
            return null
        }
        if (!crypto.verifiesSafely(root.toByteArray(), issuer.signingInput(), issuer.signature)) {
            return PartnerProblem.BAD_ISSUER_SIGNATURE
        }
        // Keeps the 8 most recently added; the oldest falls out.
        verifiedIssuers = (verifiedIssuers + encoded).takeLast(MAX_VERIFIED_ISSUERS)
        return null
    }

    private companion object {
        const val MAX_VERIFIED_ISSUERS = 8
    }
}

/**
 * Any exception from verify counts as a failed signature, so a malformed key or signature yields a
 * problem code instead of throwing.
 */
private fun CryptoProvider.verifiesSafely(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
    try {
        verify(key, message, signature)
    } catch (_: Exception) {
        false
    }
