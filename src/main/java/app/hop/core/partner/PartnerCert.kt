package app.hop.core.partner

import app.hop.core.model.NodeId
import app.hop.core.protocol.Cbor

/**
 * A partner identity certificate: a fixed-key codec over CBOR.
 *
 * Wire frame (keys → fields):
 *   1 version uint · 2 serial uint · 3 partnerId bstr16 · 4 subjectKey bstr32
 *   5 displayName tstr · 6 legalName tstr · 7 taxId tstr/null · 8 category uint
 *   9 city tstr/null · 10 website tstr/null · 11 phone tstr/null
 *   12 description tstr/null · 13 issuedAt · 14 expiresAt · 15 issuer · 16 sig64
 *
 * The signature covers [PartnerProtocol.CERT_CONTEXT] ‖ the map minus key 16.
 */
class PartnerCert private constructor(
    private val cborMap: Cbor.Map,
    private val raw: ByteArray,
) {
    /**
     * The properties below read from this in declaration order, so it has to be initialised before
     * any of them.
     */
    private val fields = Fields(cborMap, "cert")

    /** The certificate format version. */
    val version: Int = fields.int(1, 0..Int.MAX_VALUE).also {
        // Only version 1 is accepted, and this check runs before the size check in init.
        if (it != 1) throw PartnerFormatException(PartnerProblem.UNSUPPORTED_VERSION, "cert version $it")
    }

    /**
     * This applies to every instance, including ones rebuilt by withSignature.
     */
    init {
        if (raw.size > 1024) {
            throw PartnerFormatException(PartnerProblem.TOO_LARGE, "cert of ${raw.size} bytes")
        }
    }

    /** The certificate serial, at least 1. */
    val serial: Long = fields.uint(2).also {
        // A serial of 0 is rejected even though key 2 decodes as an unsigned integer.
        if (it < 1L) malformed("cert.serial < 1")
    }

    /** The 16-byte partner id. */
    val partnerId: PartnerId = PartnerId(fields.bytes(3, ID))

    /**
     * This stays private and is handed out only as copies, so callers cannot change the key the
     * signature was made over.
     */
    private val subject = fields.bytes(4, KEY)

    /** A copy of the subject's 32-byte signing key. */
    fun getSubjectKey(): ByteArray = subject.copyOf()

    /** The HOP node id of the subject. */
    val subjectNodeId: NodeId get() = NodeId.fromSigningKey(subject)

    /** The partner details. */
    val details: PartnerDetails = PartnerDetails(
        displayName = fields.text(5, 40),
        legalName = fields.text(6, 100),
        taxId = fields.textOrNull(7, 20),
        category = PartnerCategory.of(fields.longOrNull(8)),
        city = fields.textOrNull(9, 40),
        website = fields.httpsOrNull(10, 80),
        phone = fields.textOrNull(11, 20),
        description = fields.textOrNull(12, 160),
    )

    /** Issued-at timestamp. */
    val issuedAt: Long = fields.uint(13)

    /** Expires-at timestamp. */
    val expiresAt: Long = fields.uint(14)

    /** The issuer certificate. */
    val issuer: IssuerCert = IssuerCert.fromCbor(fields.map(15))

    private val sig = fields.bytes(16, SIG)

    /** The 64-byte signature. */
    fun getSignature(): ByteArray = sig.copyOf()

    /** Whether [signingKey] is this certificate's subject key. */
    fun isSubject(signingKey: ByteArray): Boolean = subject.contentEquals(signingKey)

    /** The exact bytes the signature covers: context ‖ encoding of the map without key 16. */
    fun signingInput(): ByteArray =
        PartnerProtocol.CERT_CONTEXT + cborMap.without(16).encode()

    /** A copy with the signature set. */
    fun withSignature(signature: ByteArray): PartnerCert {
        // The constructor re-reads every field from the new map, so key 16 has to pass the 64-byte
        // SIG check again.
        val map = Cbor.Map(cborMap.entries + (16L to Cbor.Bytes(signature)))
        // The map is re-encoded, so raw, size and equality reflect the new signature.
        return PartnerCert(map, map.encode())
    }

    /** The certificate as CBOR. */
    fun toCbor(): Cbor.Map = cborMap

    /** The encoded bytes. */
    fun encode(): ByteArray = raw.copyOf()

    /** Encoded size in bytes. */
    val size: Int get() = raw.size

    /** The short display name. */
    val displayName: String get() = details.displayName

    /**
     * Equality uses the exact encoding, so two certificates with the same fields but different
     * signatures are not equal.
     */
    override fun equals(other: Any?): Boolean = other is PartnerCert && other.raw.contentEquals(raw)
    override fun hashCode(): Int = raw.contentHashCode()
    override fun toString(): String =
        "PartnerCert(serial=$serial, '${details.displayName}', ${subjectNodeId.short()})"

    companion object {
        /**
         * These single-value ranges require exactly 16, 32 and 64 bytes.
         */
        private val ID = 16..16
        private val KEY = 32..32
        private val SIG = 64..64

        /** Decodes a certificate; rejects input over 1024 bytes or with malformed fields. */
        fun decode(bytes: ByteArray): PartnerCert {
            // Oversized input is refused before any CBOR parsing starts.
            if (bytes.size > 1024) {
                throw PartnerFormatException(PartnerProblem.TOO_LARGE, "cert of ${bytes.size} bytes")
            }
            return try {
                val map = decodeMap(bytes, "cert")
                // The input is copied so later changes to the caller's array cannot alter raw.
                PartnerCert(map, bytes.copyOf())
            } catch (e: IllegalArgumentException) {
                malformed(e.message ?: "invalid field")
            }
        }

        /**
         * Null input and any decode failure both give null.
         */
        fun decodeOrNull(bytes: ByteArray?): PartnerCert? =
            bytes?.let { runCatching { decode(it) }.getOrNull() }

        /**
         * Assembles a certificate with a zeroed signature; sign [signingInput]
         * and seal with [withSignature].
         */
        fun unsigned(
            serial: Long,
            partnerId: PartnerId,
            subjectKey: ByteArray,
            details: PartnerDetails,
            issuedAt: Long,
            expiresAt: Long,
            issuer: IssuerCert,
        ): PartnerCert {
            require(serial >= 1 && issuedAt >= 0 && expiresAt >= 0) { "serial ≥ 1, times ≥ 0" }
            require(subjectKey.size == 32) { "subject key must be 32 bytes" }
            // Key 16 gets a 64-byte zero placeholder, so the constructor's signature length check
            // passes before signing.
            val map = Cbor.map(
                1 to 1.cbor(),
                2 to serial.cbor(),
                3 to partnerId.toByteArray().cbor(),
                4 to subjectKey.cbor(),
                5 to details.displayName.cbor(),
                6 to details.legalName.cbor(),
                7 to details.taxId?.let { it.cbor() },
                8 to details.category.code.cbor(),
                9 to details.city?.let { it.cbor() },
                10 to details.website?.let { it.cbor() },
                11 to details.phone?.let { it.cbor() },
                12 to details.description?.let { it.cbor() },
                13 to issuedAt.cbor(),
                14 to expiresAt.cbor(),
                15 to issuer.toCbor(),
                16 to ByteArray(64).cbor(),
            )
            val bytes = map.encode()
            // The builder reports an oversized certificate as IllegalArgumentException rather than
            // TOO_LARGE.
            require(bytes.size <= 1024) {
                "certificate of ${bytes.size} bytes exceeds 1024"
            }
            return PartnerCert(map, bytes)
        }
    }
}
