package app.hop.core.protocol

import app.hop.core.model.ChatContentKind
import app.hop.core.model.GeoPoint
import app.hop.core.model.PacketId

/**
 * The inside of a payload: the part only the two people in a chat can read.
 * Besides text it has room for location, images, replies, disappearing
 * timers, SOS facts, sender cards, invite tokens, full names and partner
 * certificates.
 *
 * Canonical CBOR. Keys: 1 kind, 2 text, 3/4/5 location (E7/E7/m),
 * 6 replyTo (packet id), 7 image, 8 imageType, 9 deleteAt,
 * 10 disappearAfterReadSec, 11 replyPreview (a snapshot of the quoted text
 * so a reply can be drawn without the target being present),
 * 12 sosCancelled, 13 sosLocatedAt, 14 sosBatteryPercent,
 * 15 senderCard (the sender's own identity card), 16 inviteToken (carried by
 * VERIFY and VERIFY_ACK), 17 fullName (PROFILE_PRIVATE only),
 * 18 partnerCert (the sender's own certificate).
 */
class ChatContent(
    val kind: ChatContentKind,
    val text: String? = null,
    val location: GeoPoint? = null,
    val replyTo: PacketId? = null,
    image: ByteArray? = null,
    val imageType: String? = null,
    val deleteAt: Long? = null,
    val disappearAfterReadSec: Int? = null,
    val replyPreview: String? = null,
    val sos: SosInfo? = null,
    senderCard: ByteArray? = null,
    inviteToken: ByteArray? = null,
    val fullName: String? = null,
    partnerCert: ByteArray? = null,
) {
    data class SosInfo(
        val cancelled: Boolean = false,
        val locatedAt: Long? = null,
        val batteryPercent: Int? = null,
    ) {
        init {
            require(batteryPercent == null || batteryPercent in 0..100) { "battery out of range" }
        }
    }

    /**
     * Image and byte fields are copied in and copied again on every read (see the getters), so no
     * caller can change a content after it is built.
     */
    private val img: ByteArray? = image?.copyOf()

    /** The sender's own CBOR identity card, so the recipient can learn who
     *  sent the message. */
    private val card: ByteArray? = senderCard?.copyOf()

    /** The 16-byte invite token carried by VERIFY and VERIFY_ACK. */
    private val token: ByteArray? = inviteToken?.copyOf()

    /** The sender's own certificate bytes, attached like the card. */
    private val partner: ByteArray? = partnerCert?.copyOf()

    init {
        require(text == null || text.length <= 4096) { "text too long" }
        require(kind != ChatContentKind.TEXT || text != null) { "text message needs text" }
        require(kind != ChatContentKind.LOCATION || location != null) { "location message needs location" }
        require(kind != ChatContentKind.IMAGE || (img != null && img.isNotEmpty())) {
            "image message needs an image"
        }
        require(img == null || img.size <= MAX_IMAGE) { "image too large" }
        // 604800 seconds is seven days; the decoder enforces the same 1..604800 range.
        require(disappearAfterReadSec == null || disappearAfterReadSec in 1..604800) {
            "bad disappear timer"
        }
        require(replyPreview == null || replyPreview.length <= MAX_PREVIEW) {
            "preview too long"
        }
        // Both directions hold: an SOS content must carry SosInfo, even an empty one, and no other
        // kind may.
        require((kind == ChatContentKind.SOS) == (sos != null)) {
            "SOS fields belong to kind SOS only"
        }
        require(card == null || card.size <= MAX_CARD) { "sender card too large" }
        // Both directions hold, so a VERIFY or VERIFY_ACK without a token is rejected, not just a
        // token on another kind.
        require((kind == ChatContentKind.VERIFY || kind == ChatContentKind.VERIFY_ACK) ==
            (token != null)
        ) {
            "an invite token belongs to VERIFY / VERIFY_ACK, and they need one"
        }
        require(token == null || token.size == INVITE_TOKEN_SIZE) {
            "invite token must be $INVITE_TOKEN_SIZE bytes"
        }
        require(fullName == null || kind == ChatContentKind.PROFILE_PRIVATE) {
            "a full name belongs to PROFILE_PRIVATE only"
        }
        require(fullName == null || fullName.length <= 80) { "full name too long" }
        require(partner == null || partner.size in 1..1024) {
            "partner certificate must be 1..1024 bytes"
        }
    }

    val image: ByteArray? get() = img?.copyOf()

    val senderCard: ByteArray? get() = card?.copyOf()

    val inviteToken: ByteArray? get() = token?.copyOf()

    val partnerCert: ByteArray? get() = partner?.copyOf()

    /**
     * Equality, hashing and the wire bytes all come from this map, so a key or encoding change
     * alters all three.
     */
    fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Int(kind.code.toLong()),
        2 to text?.let { Cbor.Text(it) },
        3 to location?.let { Cbor.Int(it.latE7.toLong()) },
        4 to location?.let { Cbor.Int(it.lonE7.toLong()) },
        5 to location?.accuracyMeters?.let { Cbor.Int(it.toLong()) },
        6 to replyTo?.let { Cbor.Bytes(it.toByteArray()) },
        7 to img?.let { Cbor.Bytes(it) },
        8 to imageType?.let { Cbor.Text(it) },
        9 to deleteAt?.let { Cbor.Int(it) },
        10 to disappearAfterReadSec?.let { Cbor.Int(it.toLong()) },
        11 to replyPreview?.let { Cbor.Text(it) },
        12 to sos?.let { if (it.cancelled) Cbor.Int(1) else null },
        13 to sos?.locatedAt?.let { Cbor.Int(it) },
        14 to sos?.batteryPercent?.let { Cbor.Int(it.toLong()) },
        15 to card?.let { Cbor.Bytes(it) },
        16 to token?.let { Cbor.Bytes(it) },
        17 to fullName?.let { Cbor.Text(it) },
        18 to partner?.let { Cbor.Bytes(it) },
    )

    fun encode(): ByteArray = toCbor().encode()

    /**
     * Two contents are equal exactly when their encodings match; each call encodes both sides.
     */
    override fun equals(other: Any?): Boolean =
        (other is ChatContent) && encode().contentEquals(other.encode())

    override fun hashCode(): Int = encode().contentHashCode()

    /**
     * Text is cut to 20 characters, and only the image size is shown; the card, token and
     * certificate bytes are left out.
     */
    override fun toString(): String =
        "ChatContent($kind, text=${text?.take(20)}, image=${img?.size}, " +
            "deleteAt=$deleteAt, disappear=$disappearAfterReadSec)"

    /** A copy with text, reply target and reply preview changed; every other
     *  field is kept as it is. */
    fun copy(
        text: String? = this.text,
        replyTo: PacketId? = this.replyTo,
        replyPreview: String? = this.replyPreview,
    ): ChatContent = ChatContent(
        kind, text, location, replyTo, img, imageType, deleteAt,
        disappearAfterReadSec, replyPreview, sos, card, token, fullName, partner,
    )

    /**
     * Passing null removes the card; the constructor re-checks the size limit.
     */
    fun withSenderCard(bytes: ByteArray?): ChatContent = ChatContent(
        kind, text, location, replyTo, img, imageType, deleteAt,
        disappearAfterReadSec, replyPreview, sos, bytes, token, fullName, partner,
    )

    fun withPartnerCert(bytes: ByteArray?): ChatContent = ChatContent(
        kind, text, location, replyTo, img, imageType, deleteAt,
        disappearAfterReadSec, replyPreview, sos, card, token, fullName, bytes,
    )

    companion object {
        const val MAX_PREVIEW = 200
        const val MAX_IMAGE = 27_648
        const val INVITE_TOKEN_SIZE = 16
        const val MAX_CARD = 1_024

        @Throws(ProtocolException::class)
        fun decode(bytes: ByteArray): ChatContent {
            // This label names the payload in errors and is the fallback message when a check
            // gives none.
            val payload = "chat content"
            val map = Cbor.decode(bytes).asMap(payload)
            // An unknown kind is rejected before anything else is read.
            val kind = ChatContentKind.fromCode(map.int(1, "kind", 0..255))
                ?: fail(ProtocolError.INVALID_FIELD, "unknown content kind")
            // Constructor require failures become INVALID_FIELD ProtocolExceptions, so callers see
            // one error type.
            return try {
                // Location is read first because the SOS located-at time is kept only when a
                // location is present.
                val location = decodeGeo(map, 3)
                val text = map.textOrNull(2, "text", 4096)
                val replyTo = map.bytesOrNull(6, "replyTo", ID)
                    ?.let { PacketId(it) }
                val image = map.bytesOrNull(7, "image", 1..MAX_IMAGE)
                val imageType = map.textOrNull(8, "imageType", 40)
                val deleteAt = map.longOrNull(9, "deleteAt")
                val disappearAfterRead = map.intOrNull(10, "disappearAfterRead", 1..604800)
                val replyPreview = map.textOrNull(11, "replyPreview", ChatContent.MAX_PREVIEW)
                // The SOS facts are read only on an SOS payload; elsewhere they are ignored.
                // A located-at time without a location is dropped.
                val sos = if (kind == ChatContentKind.SOS) SosInfo(
                    cancelled = map.intOrNull(12, "sosCancelled", 0..1) == 1,
                    locatedAt = map.longOrNull(13, "sosLocatedAt")
                        ?.takeIf { location != null },
                    batteryPercent = map.intOrNull(14, "sosBattery", 0..100),
                ) else null
                val card = map.bytesOrNull(15, "senderCard", 1..ChatContent.MAX_CARD)
                // A token on another kind is dropped, not rejected, so the constructor check does
                // not fail the whole message.
                val token = map.bytesOrNull(16, "inviteToken", 16..16)
                    ?.takeIf { kind == ChatContentKind.VERIFY || kind == ChatContentKind.VERIFY_ACK }
                // The full name is meaningful only inside a PROFILE_PRIVATE payload;
                // on any other kind it is dropped here.
                val fullName = map.textOrNull(17, "fullName", 80)
                    ?.takeIf { kind == ChatContentKind.PROFILE_PRIVATE }
                val partnerCert = partnerCertOrNull(map, 18)
                ChatContent(
                    kind, text, location, replyTo,
                    image, imageType, deleteAt, disappearAfterRead, replyPreview, sos, card,
                    token, fullName, partnerCert,
                )
            } catch (e: IllegalArgumentException) {
                fail(ProtocolError.INVALID_FIELD, e.message ?: payload)
            }
        }
    }
}
