package app.hop.core.protocol

import app.hop.core.model.PacketType

/**
 * BROADCAST body. `text` and `displayName` are REQUIRED (keys 1, 2); `channel`
 * (3) and `partnerCert` (4) are optional and omitted entirely when unset.
 *
 * The size of `text` must be checked against this class's [Payload.encode] with the
 * final `channel` and `partnerCert`, since those fields occupy payload-body bytes too.
 * [maxTextBytes]/[textFits] report how much text still fits.
 */
class BroadcastPayload(
    val text: String,
    val displayName: String,
    val channel: String? = null,
    partnerCert: ByteArray? = null
) : Payload {

    /**
     * Copied on the way in and out (see the getter), so changing a caller's array never alters
     * this payload or its equality.
     */
    private val partner: ByteArray? = partnerCert?.copyOf()

    init {
        // An empty certificate is rejected rather than treated as absent; pass null to leave out
        // key 4.
        require(partner == null || partner.size in 1..1024) {
            "partner certificate must be 1..1024 bytes"
        }
    }

    val partnerCert: ByteArray? get() = partner?.copyOf()

    override val type: PacketType get() = PacketType.BROADCAST

    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Text(text),
        2 to Cbor.Text(displayName),
        3 to channel?.let { Cbor.Text(it) },
        4 to partner?.let { Cbor.Bytes(it) }
    )

    fun copy(
        text: String = this.text,
        displayName: String = this.displayName,
        channel: String? = this.channel,
        partnerCert: ByteArray? = partner
    ): BroadcastPayload = BroadcastPayload(text, displayName, channel, partnerCert)

    // Equality by encoded bytes, so array identity doesn't matter.
    override fun equals(other: Any?): Boolean =
        other is BroadcastPayload && other.encode().contentEquals(encode())

    /**
     * Hashes the same encoded bytes that equals compares, which keeps the two consistent.
     */
    override fun hashCode(): Int = encode().contentHashCode()

    override fun toString(): String =
        "BroadcastPayload(text=${text.take(20)}, displayName=$displayName, " +
            "channel=$channel, partnerCert=${partner?.size})"

    /** Whether the full structured body fits `maxPayload` — not the text cap. */
    val fits: Boolean get() = encode().size <= Protocol.policy(PacketType.BROADCAST).maxPayload

    companion object {
        const val MAX_BROADCAST_TEXT = 500

        /**
         * Decoded fields go through the constructor, so a certificate outside 1..1024 bytes throws
         * here.
         */
        fun fromCbor(m: Cbor.Map) = BroadcastPayload(
            text = m.text(1, "text", MAX_BROADCAST_TEXT),
            displayName = m.text(2, "displayName", 40),
            channel = m.textOrNull(3, "channel", 32),
            partnerCert = partnerCertOrNull(m, 4)
        )

        // Size of a CBOR text head for the given length.
        private fun headSize(len: Int) = when {
            len < 24 -> 1
            len <= 0xFF -> 2
            else -> 3
        }

        /**
         * Bytes left under `maxPayload` once this body is encoded.
         * Negative means the body already overflows.
         */
        fun textBytesLeft(
            text: String,
            displayName: String,
            channel: String? = null,
            partnerCert: ByteArray? = null
        ): Int = Protocol.policy(PacketType.BROADCAST).maxPayload -
            BroadcastPayload(text, displayName, channel, partnerCert).encode().size

        /** Largest text (UTF-8 bytes) that still fits `maxPayload`. */
        fun maxTextBytes(
            displayName: String,
            channel: String? = null,
            partnerCert: ByteArray? = null
        ): Int {
            val budget = textBytesLeft("", displayName, channel, partnerCert)
            var len = budget.coerceAtLeast(0)
            // Budget already includes the 1-byte head of the empty text, so text of len bytes
            // costs headSize(len) - 1 + len more; e.g. budget 30 gives 29, because 30 needs a
            // 2-byte head.
            while (len > 0 && headSize(len) - 1 + len > budget) len--
            return len
        }

        /** Fits both the UI text cap and `maxPayload` with the given channel/partnerCert. */
        fun textFits(
            text: String,
            displayName: String,
            channel: String? = null,
            partnerCert: ByteArray? = null
        ): Boolean = text.length <= MAX_BROADCAST_TEXT &&
            textBytesLeft(text, displayName, channel, partnerCert) >= 0
    }
}
