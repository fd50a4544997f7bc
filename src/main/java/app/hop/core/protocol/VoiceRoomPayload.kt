package app.hop.core.protocol

import app.hop.core.model.PacketType

/**
 * A voice room advertisement ([PacketType.VOICE_ROOM]): a push-to-talk channel
 * or broadcast that others may join. A host ends the room by advertising it
 * with [closed] set.
 *
 * [hotspot], when present, carries the Wi-Fi access point the host offers to
 * its guests.
 *
 * [roomId] is the 16-byte id of the room instance this advert describes.
 *
 * [partnerCert], when present, is the certificate of a party claiming to
 * operate this room. Only its size is checked here.
 */
class VoiceRoomPayload(
    roomId: ByteArray,
    val name: String,
    val hostName: String,
    /** One of [MODE_BROADCAST] / [MODE_PTT]. Unknown modes refuse to join. */
    val mode: Int,
    val passwordProtected: Boolean,
    /** Whether this room shares its source location with joiners. */
    val sharesSourceLocation: Boolean,
    /** Participant cap; 1..[MAX_PARTICIPANTS]. */
    val maxParticipants: Int,
    val openedAt: Long,
    val description: String? = null,
    /** BCP-47-ish language tag of the room's speech. */
    val language: String? = null,
    addresses: List<ByteArray> = emptyList(),
    val port: Int? = null,
    val serviceName: String? = null,
    val hotspot: Hotspot? = null,
    /** The host ended the room. */
    val closed: Boolean = false,
    partnerCert: ByteArray? = null,
    /** Wire version. */
    val version: Int = VERSION,
    /** Whether the host can offer a hotspot even when none is carried in [hotspot]. */
    val hotspotAvailable: Boolean = false,
    /** Participant count, where known. Informational only. */
    val participants: Int? = null,
) : Payload {
    /**
     * The arguments are copied on the way in and the getters copy on the way out, so changes to a
     * caller's arrays never reach this payload.
     */
    private val id = roomId.copyOf()
    private val addrs = addresses.map(ByteArray::copyOf)
    private val partner = partnerCert?.copyOf()

    /**
     * The 16-byte id of the room instance this advert describes. Defensive-copied
     * on both sides and never exposed mutably.
     */
    val roomId: ByteArray get() = id.copyOf()

    /** Direct endpoints as raw IPv4 / IPv6 bytes, copied on access. */
    val addresses: List<ByteArray> get() = addrs.map(ByteArray::copyOf)

    /** The certificate of the party who operates the room, when one claims to. */
    val partnerCert: ByteArray? get() = partner?.copyOf()

    /**
     * Modes 2..255 pass validation and parse, but the room is not joinable.
     */
    val knownMode: Boolean get() = mode == MODE_BROADCAST || mode == MODE_PTT

    /** Whether this room can form its OWN local network instead of needing one. */
    val hasHotspot: Boolean get() = hotspot != null || hotspotAvailable

    /** Whether this build can join the room: current version, known mode, not closed. */
    val joinable: Boolean get() = version == VERSION && knownMode && !closed

    init {
        require(id.size == ROOM_ID_SIZE) { "room id must be $ROOM_ID_SIZE bytes" }
        // The version, mode and security values are each limited to one unsigned byte, the same
        // ranges `fromCbor` reads.
        require(version in 1..<256) { "version out of range" }
        require(name.isNotBlank() && name.length <= MAX_NAME) { "room name must be 1..$MAX_NAME characters" }
        require(hostName.isNotBlank() && hostName.length <= MAX_NAME) { "bad host name" }
        require(mode in 0..<256) { "mode out of range" }
        require(maxParticipants in 1..MAX_PARTICIPANTS) { "maxParticipants must be 1..$MAX_PARTICIPANTS" }
        require(openedAt >= 0) { "openedAt must be >= 0" }
        require(description == null || description.length <= MAX_DESCRIPTION) { "description too long" }
        require(language == null || (language.isNotBlank() && language.length <= MAX_LANGUAGE)) { "bad language" }
        require(addrs.size <= MAX_ADDRESSES && addrs.all { it.size == 4 || it.size == 16 }) {
            "addresses must be IPv4 / IPv6"
        }
        require(port == null || port in 1..65535) { "port out of range" }
        // An address is unusable without a port, but a port may be sent with no addresses.
        require(addrs.isEmpty() || port != null) { "addresses need a port" }
        // The service-name limit is counted in UTF-8 bytes, not characters. For example, 32
        // two-byte characters make 64 bytes and are rejected.
        require(serviceName == null || (serviceName.isNotEmpty() && serviceName.encodeToByteArray().size <= MAX_SERVICE_BYTES)) {
            "bad service name"
        }
        // Zero is allowed here, unlike maxParticipants. The count is not checked against
        // maxParticipants.
        require(participants == null || participants in 0..MAX_PARTICIPANTS) {
            "participants must be 0..$MAX_PARTICIPANTS"
        }
        require(partner == null || partner.size in 1..1024) {
            "partner certificate must be 1..1024 bytes"
        }
    }

    /** The Wi-Fi access point credentials a host offers its guests. */
    class Hotspot(
        val ssid: String,
        val passphrase: String,
        /** One of the SECURITY_* values; null leaves the choice to the joiner. */
        val security: Int? = null,
    ) {
        init {
            // The SSID is measured in UTF-8 bytes, so a 20-character name of two-byte characters
            // (40 bytes) is too long.
            require(ssid.isNotEmpty() && ssid.encodeToByteArray().size <= MAX_SSID_BYTES) {
                "SSID must be 1..$MAX_SSID_BYTES bytes"
            }
            // Because every character must be in 0x20..0x7e, the length in characters equals the
            // length in bytes, which is 8..63.
            require(passphrase.length in 8..<64 && passphrase.all { it.code in 0x20..0x7e }) {
                "passphrase must be 8..63 printable ASCII characters"
            }
            require(security == null || security in 0..<256) { "security out of range" }
        }

        /** A security target this build understands how to join with. */
        val knownSecurity: Boolean
            get() = security == SECURITY_WPA2 || security == SECURITY_WPA3_SAE ||
                security == SECURITY_WPA3_TRANSITION

        override fun equals(other: Any?) =
            other is Hotspot && other.ssid == ssid && other.passphrase == passphrase &&
                other.security == security

        /**
         * A null security hashes as -1, which no accepted value in 0..255 can collide with. This
         * is consistent with equals.
         */
        override fun hashCode() = (ssid.hashCode() * 31 + passphrase.hashCode()) * 31 + (security ?: -1)

        /**
         * The passphrase is left out of the string form.
         */
        override fun toString() = "Hotspot($ssid, …, security=$security)"

        companion object {
            /** WPA2-Personal. */
            const val SECURITY_WPA2 = 0

            /** WPA3-Personal (SAE). */
            const val SECURITY_WPA3_SAE = 1

            /** WPA3 transition mode: SAE or WPA2 off the same AP. */
            const val SECURITY_WPA3_TRANSITION = 2
        }
    }

    override val type: PacketType get() = PacketType.VOICE_ROOM

    /**
     * Keys 1..19 are the wire field numbers that `fromCbor` reads back. Optional fields pass null
     * when unset.
     */
    override fun toCbor() = Cbor.map(
        1 to Cbor.Int(version.toLong()),
        2 to Cbor.Bytes(id),
        3 to Cbor.Text(name),
        4 to Cbor.Text(hostName),
        5 to Cbor.Int(mode.toLong()),
        6 to Cbor.Bool(passwordProtected),
        7 to Cbor.Bool(sharesSourceLocation),
        8 to Cbor.Int(maxParticipants.toLong()),
        9 to Cbor.Int(openedAt),
        10 to description?.let { Cbor.Text(it) },
        11 to language?.let { Cbor.Text(it) },
        12 to addrs.takeIf { it.isNotEmpty() }?.let { list -> Cbor.Array(list.map { Cbor.Bytes(it) }) },
        13 to port?.let { Cbor.Int(it.toLong()) },
        14 to serviceName?.let { Cbor.Text(it) },
        15 to hotspot?.let { h ->
            Cbor.map(
                1 to Cbor.Text(h.ssid),
                2 to Cbor.Text(h.passphrase),
                3 to h.security?.let { Cbor.Int(it.toLong()) },
            )
        },
        16 to if (closed) Cbor.Bool(true) else null,
        17 to partner?.let { Cbor.Bytes(it) },
        18 to if (hotspotAvailable) Cbor.Bool(true) else null,
        19 to participants?.let { Cbor.Int(it.toLong()) },
    )

    /**
     * The room id and version cannot be changed through copy. The arrays passed in are copied
     * again by the constructor.
     */
    fun copy(
        name: String = this.name,
        hostName: String = this.hostName,
        mode: Int = this.mode,
        passwordProtected: Boolean = this.passwordProtected,
        sharesSourceLocation: Boolean = this.sharesSourceLocation,
        maxParticipants: Int = this.maxParticipants,
        openedAt: Long = this.openedAt,
        description: String? = this.description,
        language: String? = this.language,
        addresses: List<ByteArray> = this.addrs,
        port: Int? = this.port,
        serviceName: String? = this.serviceName,
        hotspot: Hotspot? = this.hotspot,
        closed: Boolean = this.closed,
        partnerCert: ByteArray? = this.partner,
        hotspotAvailable: Boolean = this.hotspotAvailable,
        participants: Int? = this.participants,
    ) = VoiceRoomPayload(
        id,
        name,
        hostName,
        mode,
        passwordProtected,
        sharesSourceLocation,
        maxParticipants,
        openedAt,
        description,
        language,
        addresses,
        port,
        serviceName,
        hotspot,
        closed,
        partnerCert,
        version,
        hotspotAvailable,
        participants,
    )

    /** True if [encode] fits within the payload limit for [PacketType.VOICE_ROOM]. */
    val fits get() = encode().size <= Protocol.policy(PacketType.VOICE_ROOM).maxPayload

    /**
     * Equality compares the encoded bytes, so two payloads are equal exactly when `toCbor` writes
     * the same fields and values. Each call encodes both sides.
     */
    override fun equals(other: Any?) = other is VoiceRoomPayload && other.encode().contentEquals(encode())
    override fun hashCode(): Int = encode().contentHashCode()
    override fun toString(): String =
        "VoiceRoomPayload(name=$name, mode=$mode, password=$passwordProtected, closed=$closed, v=$version)"

    companion object {
        /**
         * The joinable check requires this exact value. Adverts with any other version in 1..255
         * still parse but cannot be joined.
         */
        const val VERSION = 2

        /** A room instance id size in bytes. */
        const val ROOM_ID_SIZE = 16

        const val MODE_BROADCAST = 0
        const val MODE_PTT = 1

        const val MAX_NAME = 40
        const val MAX_DESCRIPTION = 120
        const val MAX_LANGUAGE = 16

        /** Addresses a single advert may carry. */
        const val MAX_ADDRESSES = 4

        /** The service-name budget in bytes. */
        const val MAX_SERVICE_BYTES = 63

        /** 802.11 caps an SSID at 32 bytes. */
        const val MAX_SSID_BYTES = 32

        /** Hard ceiling on participants. */
        const val MAX_PARTICIPANTS = 1024

        fun fromCbor(m: Cbor.Map): VoiceRoomPayload {
            // Reads a boolean field; an absent optional field counts as false.
            fun Cbor.Map.flag(key: Int, name: String, required: Boolean): Boolean {
                // Only a required flag fails when absent. An optional one returns false, which
                // matches `toCbor` writing closed and hotspotAvailable only when true.
                val value = this[key] ?: if (required) fail(ProtocolError.MISSING_FIELD, name) else return false
                return (value as? Cbor.Bool ?: fail(ProtocolError.INVALID_FIELD, "$name must be a boolean")).value
            }

            // The hotspot is built on its own so that its rule failures name it as "hotspot: …"
            // rather than "voice room: …".
            val hotspot = m[15]?.let {
                val map = it as? Cbor.Map ?: fail(ProtocolError.INVALID_FIELD, "hotspot must be a map")
                val ssid = map.text(1, "ssid", MAX_SSID_BYTES)
                // The 63 limit matches the passphrase ceiling, but Hotspot still enforces the
                // 8-character minimum and printable ASCII.
                val passphrase = map.text(2, "passphrase", 63)
                val security = map.intOrNull(3, "hotspotSecurity", 0..255)
                try {
                    Hotspot(ssid, passphrase, security)
                } catch (e: IllegalArgumentException) {
                    fail(ProtocolError.INVALID_FIELD, "hotspot: ${e.message}")
                }
            }
            // The reader accepts 4..16 bytes, but the constructor accepts only exactly 4 or 16. An
            // 8-byte address gets past this step and is then rejected as INVALID_FIELD.
            val addresses = m.arrayOrEmpty(12, "addresses", MAX_ADDRESSES)
                .map { bytesOf(it, "address", 4..16) }
            // Any rule the constructor rejects surfaces as INVALID_FIELD with the rule's message,
            // not as IllegalArgumentException.
            return try {
                VoiceRoomPayload(
                    roomId = m.bytes(2, "roomId", ROOM_ID_SIZE..ROOM_ID_SIZE),
                    name = m.text(3, "name", MAX_NAME),
                    hostName = m.text(4, "hostName", MAX_NAME),
                    mode = m.int(5, "mode", 0..255),
                    passwordProtected = m.flag(6, "password", required = true),
                    sharesSourceLocation = m.flag(7, "sourceLocation", required = true),
                    maxParticipants = m.int(8, "maxParticipants", 1..MAX_PARTICIPANTS),
                    openedAt = m.long(9, "openedAt"),
                    description = m.textOrNull(10, "description", MAX_DESCRIPTION),
                    language = m.textOrNull(11, "language", MAX_LANGUAGE),
                    addresses = addresses,
                    port = m.intOrNull(13, "port", 1..65535),
                    serviceName = m.textOrNull(14, "serviceName", MAX_SERVICE_BYTES),
                    hotspot = hotspot,
                    closed = m.flag(16, "closed", required = false),
                    partnerCert = partnerCertOrNull(m, 17),
                    version = m.int(1, "version", 1..255),
                    hotspotAvailable = m.flag(18, "hotspotAvailable", required = false),
                    participants = m.intOrNull(19, "participants", 0..MAX_PARTICIPANTS),
                )
            } catch (e: IllegalArgumentException) {
                fail(ProtocolError.INVALID_FIELD, "voice room: ${e.message}")
            }
        }
    }
}
