/*
 * Checks partner-feed verification against a pinned test root. A root derived from the published
 * test seed certifies an issuer, and the issuer signs an empty feed. A verifier pinned only to the
 * test root is then given valid, replayed, tampered, foreign-root, forged-issuer and expired
 * feeds. Each failure must surface as one specific PartnerProblem.
 */
package app.hop.core.partner

import app.hop.core.crypto.BouncyCastleCrypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerFeedTest {
    private val crypto = BouncyCastleCrypto()
    /**
     * Base time in ms, and hour is one hour in ms, so t0 + 2 * hour is two hours later.
     */
    private val t0 = 1_760_000_000_000L
    private val hour = 3_600_000L
    private val root = PartnerSigningKeys.fromSeed(crypto, PartnerRoots.TEST_ROOT_SEED)
    private val issuer = crypto.generateIdentity()
    private val verifier = PartnerVerifier(crypto, listOf(PartnerRoots.TEST))

    /**
     * The issuer signs an empty feed with the given sequence and a time of t0 + 1 h, then encodes
     * it to bytes.
     */
    private fun feed(issuerCert: IssuerCert, sequence: Long = 1) = PartnerIssuing.signFeed(
        crypto, issuer, issuerCert, sequence, t0 + hour, posts = emptyList(), partners = emptyList(),
    ).encode()

    /**
     * Certifies the issuer's signing key, signed by the test root unless another identity is
     * given, with times t0 and t0 + 720 h (30 days).
     */
    private fun issuerCert(by: app.hop.core.crypto.IdentityKeys = root) =
        PartnerIssuing.signIssuer(crypto, by, issuer.keyBundle.signingKey, 1, t0, t0 + 24 * 30 * hour)

    @Test
    fun feedChecksAgainstThePinnedTestRoot() {
        // The public test root is the key its published seed derives.
        assertArrayEquals(PartnerRoots.TEST.toByteArray(), root.keyBundle.signingKey)
        val good = feed(issuerCert())
        assertTrue(verifier.verifyFeed(good, t0 + 2 * hour, lastSequence = null).valid)
        // Replay of an accepted sequence.
        assertEquals(PartnerProblem.STALE_SEQUENCE, verifier.verifyFeed(good, t0 + 2 * hour, lastSequence = 1).problem)

        // Flips the lowest bit of the last byte of the encoded feed.
        val tampered = good.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertEquals(PartnerProblem.BAD_SIGNATURE, verifier.verifyFeed(tampered, t0 + 2 * hour, null).problem)
        // An issuer certified by a root that is not pinned.
        val other = crypto.generateIdentity()
        assertEquals(PartnerProblem.UNKNOWN_ROOT, verifier.verifyFeed(feed(issuerCert(other)), t0 + 2 * hour, null).problem)
        // An issuer naming the test root's pin but signed by another key.
        val forged = IssuerCert.unsigned(issuer.keyBundle.signingKey, 1, t0, t0 + hour * 24, PartnerRoots.TEST.keyId)
            .let { it.withSignature(crypto.sign(other, it.signingInput())) }
        assertEquals(PartnerProblem.BAD_ISSUER_SIGNATURE, verifier.verifyFeed(feed(forged), t0 + 2 * hour, null).problem)
        // The same feed that passed at t0 + 2 h is EXPIRED at t0 + 8 h. The issuer cert runs 30
        // days, so it is not the cert that has lapsed.
        assertEquals(PartnerProblem.EXPIRED, verifier.verifyFeed(good, t0 + 8 * hour, null).problem)
    }
}
