/*
 * Parses, builds and signs a partner feed held as a CBOR map with integer keys 1 through 11. The
 * private constructor keeps the map and its encoded bytes, and reads each field property from the
 * map through Fields while the object is built, so a bad field throws during construction. decode
 * starts from received bytes, while unsigned builds a map with a zeroed signature slot.
 * signingInput then gives the bytes to sign, and withSignature returns a new feed carrying the
 * signature under key 11.
 */
package app.hop.core.partner

import app.hop.core.protocol.Cbor
import app.hop.core.protocol.CborLimits

/** A partner feed snapshot, signed under an issuer cert. */
public class PartnerFeed private constructor(
    private val map: Cbor.Map,
    private val raw: ByteArray,
) {
    private val f = Fields(map, "feed")

    public val version: Int = f.int(1, 0..Int.MAX_VALUE)

    /**
     * Initializers and init blocks run in declaration order, so an unsupported version fails here
     * before keys 2 to 11 are read.
     */
    init {
        if (version != 1) throw PartnerFormatException(PartnerProblem.UNSUPPORTED_VERSION, "feed version $version")
    }

    public val sequence: Long = f.uint(2)
    public val issuedAt: Long = f.uint(3)
    public val expiresAt: Long = f.uint(4)
    public val posts: List<PartnerPost> = f.array(5, MAX_POSTS).map { PartnerPost.fromCbor(it) }
    public val partners: List<PartnerProfile> = f.array(6, MAX_PARTNERS).map { PartnerProfile.fromCbor(it) }
    /**
     * Each entry must be a CBOR integer of at least 1; zero, negatives or other types throw
     * MALFORMED.
     */
    public val revokedSerials: List<Long> = f.array(7, MAX_REVOKED_SERIALS).map {
        (it as? Cbor.Int)?.value?.takeIf { v -> v >= 1 } ?: malformed("revoked serial")
    }
    public val revokedPartners: List<PartnerRevocation> =
        f.array(8, MAX_REVOKED_PARTNERS).map { PartnerRevocation.fromCbor(it) }
    public val revokedIssuers: List<Long> = f.array(9, MAX_REVOKED_ISSUERS).map {
        (it as? Cbor.Int)?.value?.takeIf { v -> v >= 1 } ?: malformed("revoked issuer")
    }
    public val issuer: IssuerCert = IssuerCert.fromCbor(f.map(10))
    /**
     * The signature must be exactly 64 bytes, and the getter hands out a fresh copy each time.
     */
    private val signatureBytes: ByteArray = f.bytes(11, 64..64)
    public val signature: ByteArray get() = signatureBytes.copyOf()

    /** Lookup by id. */
    public fun profile(id: PartnerId): PartnerProfile? = partners.firstOrNull { it.partnerId == id }

    /** The exact bytes covered by the signature: domain tag + CBOR of the map without 11. */
    public fun signingInput(): ByteArray =
        PartnerProtocol.FEED_CONTEXT + map.without(11).encode()

    /** Attach a signature; the result is re-encoded. */
    public fun withSignature(signature: ByteArray): PartnerFeed {
        // Key 11 replaces the existing entry, for example the zeroed placeholder; the new feed
        // re-parses every field.
        val withSig = Cbor.Map(map.entries + (11L to Cbor.Bytes(signature)))
        return PartnerFeed(withSig, withSig.encode())
    }

    public fun encode(): ByteArray = raw.copyOf()
    public val size: Int get() = raw.size

    /**
     * Equality follows the raw encoding, so two feeds with equal fields but different byte
     * encodings are unequal.
     */
    override fun equals(other: Any?): Boolean = other is PartnerFeed && other.raw.contentEquals(raw)
    override fun hashCode(): Int = raw.contentHashCode()
    override fun toString(): String =
        "PartnerFeed(sequence=$sequence, posts=${posts.size}, partners=${partners.size})"

    public companion object {
        public const val MAX_POSTS: Int = 256
        public const val MAX_PARTNERS: Int = 256
        public const val MAX_REVOKED_SERIALS: Int = 8192
        public const val MAX_REVOKED_PARTNERS: Int = 4096
        public const val MAX_REVOKED_ISSUERS: Int = 256

        private val LIMITS = CborLimits(8, 65536)

        /** Strict decode. Posts and partner profiles are parsed as the feed is read. */
        public fun decode(bytes: ByteArray): PartnerFeed {
            // Oversized input is rejected as TOO_LARGE before any CBOR parsing; unsigned applies
            // the same 262144-byte cap.
            if (bytes.size > 262144) {
                throw PartnerFormatException(PartnerProblem.TOO_LARGE, "feed of ${bytes.size} bytes")
            }
            return try {
                // The input is copied so later changes to the caller's array cannot alter raw,
                // which stays exactly the received bytes.
                PartnerFeed(decodeMap(bytes, "feed", LIMITS), bytes.copyOf())
            } catch (e: IllegalArgumentException) {
                malformed(e.message ?: "invalid field")
            }
        }

        /**
         * Assemble an unsigned feed with a zeroed 64-byte signature placeholder. The size cap is
         * enforced against that encoding.
         */
        public fun unsigned(
            sequence: Long,
            issuedAt: Long,
            expiresAt: Long,
            posts: List<PartnerPost>,
            partners: List<PartnerProfile>,
            revokedSerials: List<Long>,
            revokedPartners: List<PartnerRevocation>,
            revokedIssuers: List<Long>,
            issuer: IssuerCert,
        ): PartnerFeed {
            // These require checks throw IllegalArgumentException straight to the caller; for
            // example, a revoked serial of 0 fails at the last check.
            require(sequence >= 0 && issuedAt >= 0 && expiresAt >= 0) { "sequence and times must be ≥ 0" }
            require(posts.size <= MAX_POSTS && partners.size <= MAX_PARTNERS) { "too many posts or partners" }
            require(
                revokedSerials.size <= MAX_REVOKED_SERIALS && revokedPartners.size <= MAX_REVOKED_PARTNERS &&
                    revokedIssuers.size <= MAX_REVOKED_ISSUERS,
            ) { "revocation lists too long" }
            require(revokedSerials.all { it >= 1 } && revokedIssuers.all { it >= 1 }) { "serials are ≥ 1" }

            val m = Cbor.map(
                1 to 1.cbor(), 2 to sequence.cbor(), 3 to issuedAt.cbor(), 4 to expiresAt.cbor(),
                5 to Cbor.Array(posts.map { it.toCbor() }), 6 to Cbor.Array(partners.map { it.toCbor() }),
                7 to Cbor.Array(revokedSerials.map { it.cbor() }),
                8 to Cbor.Array(revokedPartners.map { it.toCbor() }),
                9 to Cbor.Array(revokedIssuers.map { it.cbor() }),
                10 to issuer.toCbor(), 11 to ByteArray(64).cbor(),
            )
            // The cap is measured on the encoding with the 64-byte placeholder, so it is checked
            // before any signing.
            val bytes = m.encode()
            require(bytes.size <= 262144) {
                "feed of ${bytes.size} bytes exceeds 262144"
            }
            // The constructor reads the new map again, so every value also passes the same checks
            // that decode applies.
            return PartnerFeed(m, bytes)
        }
    }
}
