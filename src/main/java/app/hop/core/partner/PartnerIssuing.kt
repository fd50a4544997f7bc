package app.hop.core.partner

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys

/**
 * Issuing side of the partner-channel format: signs issuer certificates,
 * partner certificates and feeds.
 */
object PartnerIssuing {

    /**
     * Certifies an operational issuer key with the root key; the validity
     * may span at most 400 days.
     */
    @Throws(PartnerFormatException::class)
    fun signIssuer(
        crypto: CryptoProvider,
        root: IdentityKeys,
        issuerKey: ByteArray,
        serial: Long,
        notBefore: Long,
        notAfter: Long,
    ): IssuerCert {
        // Validity is capped at 400 days (34,560,000,000 ms), and a zero-length span (notAfter ==
        // notBefore) passes.
        require(notAfter >= notBefore && notAfter - notBefore <= 400L * 24 * 60 * 60 * 1000) {
            "issuer validity must be 0..400 days"
        }
        // The certificate records the root's key id, so a verifier can tell which root must check
        // it.
        val cert = IssuerCert.unsigned(
            issuerKey, serial, notBefore, notAfter,
            PartnerRoots.keyId(root.keyBundle.signingKey),
        )
        // The root signs the unsigned certificate's signing input, so the certificate has to be
        // built before it can be signed.
        return cert.withSignature(crypto.sign(root, cert.signingInput()))
    }

    /**
     * Signs a partner certificate with the issuer key; [issuedAt] must lie
     * within the issuer's validity and the term may span at most 30 days.
     */
    @Throws(PartnerFormatException::class)
    fun signCert(
        crypto: CryptoProvider,
        issuer: IdentityKeys,
        issuerCert: IssuerCert,
        serial: Long,
        partnerId: PartnerId,
        subjectKey: ByteArray,
        details: PartnerDetails,
        issuedAt: Long,
        validityMs: Long = 14L * 24 * 60 * 60 * 1000,
    ): PartnerCert {
        // The certificate embeds issuerCert, so its signature only matches if the signing key is
        // the one issuerCert certifies.
        require(issuer.keyBundle.signingKey.contentEquals(issuerCert.issuerKey)) {
            "issuerCert is not for this issuer key"
        }
        // Capped at 30 days (2,592,000,000 ms); the 14-day default is 1,209,600,000 ms.
        require(validityMs in 0..30L * 24 * 60 * 60 * 1000) { "certificate validity must be 0..30 days" }
        // Both ends are inclusive, and only the issue time is checked against the issuer's window.
        require(issuedAt in issuerCert.notBefore..issuerCert.notAfter) {
            "issued outside the issuer's validity"
        }
        val cert = PartnerCert.unsigned(
            serial, partnerId, subjectKey, details, issuedAt,
            issuedAt + validityMs, issuerCert,
        )
        return cert.withSignature(crypto.sign(issuer, cert.signingInput()))
    }

    /**
     * Signs a feed snapshot with the issuer key; [issuedAt] must lie within
     * the issuer's validity and the feed may be valid for at most 6 hours.
     */
    @Throws(PartnerFormatException::class)
    fun signFeed(
        crypto: CryptoProvider,
        issuer: IdentityKeys,
        issuerCert: IssuerCert,
        sequence: Long,
        issuedAt: Long,
        posts: List<PartnerPost>,
        partners: List<PartnerProfile>,
        revokedSerials: List<Long> = emptyList(),
        revokedPartners: List<PartnerRevocation> = emptyList(),
        revokedIssuers: List<Long> = emptyList(),
        validityMs: Long = 6L * 60 * 60 * 1000,
    ): PartnerFeed {
        require(issuer.keyBundle.signingKey.contentEquals(issuerCert.issuerKey)) {
            "issuerCert is not for this issuer key"
        }
        // Capped at 6 hours (21,600,000 ms), which is also the default.
        require(validityMs in 0..6L * 60 * 60 * 1000) { "feed validity must be 0..6 h" }
        require(issuedAt in issuerCert.notBefore..issuerCert.notAfter) {
            "issued outside the issuer's validity"
        }
        val feed = PartnerFeed.unsigned(
            sequence, issuedAt, issuedAt + validityMs, posts, partners,
            revokedSerials, revokedPartners, revokedIssuers, issuerCert,
        )
        // The feed is signed over its unsigned signing input, which embeds issuerCert.
        return feed.withSignature(crypto.sign(issuer, feed.signingInput()))
    }
}
