package app.hop.core.protocol

import app.hop.core.model.KeyBundle
import app.hop.core.model.NodeId
import app.hop.core.model.PublicProfile

/**
 * A signed identity card: keys, display name, optional status and avatar
 * hash, and an optional partner certificate. Byte arrays are copied on the
 * way in and on the way out.
 */
class ProfileCard(
    signingKey: ByteArray,
    agreementKey: ByteArray,
    val displayName: String,
    val status: String?,
    avatarHash: ByteArray?,
    val issuedAt: Long,
    signature: ByteArray,
    partnerCert: ByteArray? = null,
) {
    /**
     * Each array is copied before the init checks run, so the caller cannot change a validated
     * card by changing the array it passed in.
     */
    private val sk: ByteArray = signingKey.copyOf()

    private val ak: ByteArray = agreementKey.copyOf()

    private val avatar: ByteArray? = avatarHash?.copyOf()

    private val sig: ByteArray = signature.copyOf()

    private val partner: ByteArray? = partnerCert?.copyOf()

    init {
        require(sk.size == 32 && ak.size == 32) { "keys must be 32 bytes" }
        require(sig.size == 64) { "signature must be 64 bytes" }
        // Length counts UTF-16 chars, not bytes. The hidden name is one non-blank char, so it
        // passes.
        require(displayName.isNotBlank() && displayName.length <= 40) { "bad display name" }
        require(status == null || status.length <= 80) { "status too long" }
        require(avatar == null || avatar.size == 32) { "avatar hash must be 32 bytes" }
        require(partner == null || partner.size in 1..MAX_PARTNER_CERT) {
            "partner certificate must be 1..$MAX_PARTNER_CERT bytes"
        }
    }

    /** 32 bytes, returned as a copy. */
    val signingKey: ByteArray get() = sk.copyOf()

    /** 32 bytes, returned as a copy. */
    val agreementKey: ByteArray get() = ak.copyOf()

    /** 32 bytes, optional, returned as a copy. */
    val avatarHash: ByteArray? get() = avatar?.copyOf()

    /** 64 bytes, returned as a copy. */
    val signature: ByteArray get() = sig.copyOf()

    /** Partner certificate (key 8), or null for an ordinary card; returned as a copy. */
    val partnerCert: ByteArray? get() = partner?.copyOf()

    /**
     * Built from the card's own arrays on each call. nodeId below is derived again every time it
     * is read.
     */
    val keys: KeyBundle get() = KeyBundle(sk, ak)

    val nodeId: NodeId get() = keys.nodeId

    /** True when the card carries the hidden name and no status. */
    val hidden: Boolean get() = displayName == HIDDEN_NAME && status == null

    fun toProfile(protocolVersion: Int) =
        PublicProfile(keys, displayName, status, avatar, protocolVersion)

    /**
     * With includeSignature false, keys 7 and 8 are null. So neither the signature nor the partner
     * certificate is covered by the signature, and the partner certificate can be swapped without
     * re-signing.
     */
    private fun fields(includeSignature: Boolean) = Cbor.map(
        1 to Cbor.Bytes(sk),
        2 to Cbor.Bytes(ak),
        3 to Cbor.Text(displayName),
        4 to status?.let { Cbor.Text(it) },
        5 to avatar?.let { Cbor.Bytes(it) },
        6 to Cbor.Int(issuedAt),
        7 to if (includeSignature) Cbor.Bytes(sig) else null,
        // The partner certificate is emitted only alongside the signature; it
        // is not part of the signing input.
        8 to if (includeSignature) partner?.let { Cbor.Bytes(it) } else null,
    )

    /** Exactly what the author signs. */
    fun signingInput(): ByteArray =
        Protocol.PROFILE_SIGNATURE_CONTEXT + fields(includeSignature = false).encode()

    /**
     * Every other field is kept, including the partner certificate. A signature that is not 64
     * bytes fails the init check.
     */
    fun withSignature(signature: ByteArray) = ProfileCard(
        sk, ak, displayName, status, avatar, issuedAt, signature, partner,
    )

    /** A copy of this card carrying [cert] as its partner certificate; the
     * signature is kept as it is. */
    fun withPartnerCert(cert: ByteArray?) = ProfileCard(
        sk, ak, displayName, status, avatar, issuedAt, sig, cert,
    )

    fun toCbor(): Cbor.Map = fields(includeSignature = true)

    fun encode(): ByteArray = toCbor().encode()

    /**
     * Equality compares the full encoding, signature and partner certificate included. Equal
     * encodings imply equal signing keys, so the key-only hashCode stays consistent.
     */
    override fun equals(other: Any?) = other is ProfileCard && other.encode().contentEquals(encode())

    override fun hashCode() = sk.contentHashCode()

    override fun toString() = "ProfileCard(${nodeId.short()} '$displayName')"

    companion object {
        /** Upper bound on the partner certificate, in bytes. */
        const val MAX_PARTNER_CERT = 1024

        /** Display name marking a hidden profile. */
        const val HIDDEN_NAME = "\u00b7"

        /** A card with a zeroed signature placeholder, to be signed over
         * [signingInput] and completed with [withSignature]. */
        fun unsigned(
            keys: KeyBundle,
            displayName: String,
            status: String?,
            avatarHash: ByteArray?,
            issuedAt: Long,
        ) = ProfileCard(
            keys.signingKey, keys.agreementKey, displayName, status, avatarHash,
            issuedAt, ByteArray(64),
        )

        /** Structure only; the signature is not verified here. */
        fun fromCbor(c: Cbor): ProfileCard {
            val m = c.asMap("profile")
            // Failed init checks throw IllegalArgumentException. They are turned into
            // ProtocolException so decoding callers see a single exception type.
            try {
                return ProfileCard(
                    signingKey = m.bytes(1, "profile.signingKey", KEY),
                    agreementKey = m.bytes(2, "profile.agreementKey", KEY),
                    displayName = m.text(3, "profile.displayName", 40),
                    status = m.textOrNull(4, "profile.status", 80),
                    avatarHash = m.bytesOrNull(5, "profile.avatarHash", 32..32),
                    issuedAt = m.long(6, "profile.issuedAt"),
                    signature = m.bytes(7, "profile.signature", 64..64),
                    partnerCert = partnerCertOrNull(m, 8),
                )
            } catch (e: IllegalArgumentException) {
                // Falls back to "profile" when the exception carries no message.
                fail(ProtocolError.INVALID_FIELD, e.message ?: "profile")
            }
        }

        @Throws(ProtocolException::class)
        fun decode(bytes: ByteArray): ProfileCard = fromCbor(Cbor.decode(bytes))
    }
}
