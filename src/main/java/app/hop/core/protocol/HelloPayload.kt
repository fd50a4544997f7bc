package app.hop.core.protocol

import app.hop.core.model.Capability
import app.hop.core.model.PacketType

/**
 * `HELLO` — tells a peer the protocol versions, capabilities, app version and profile of this
 * node, together with a challenge.
 */
data class HelloPayload(
    val minVersion: Int,
    val maxVersion: Int,
    val capabilities: Set<Capability>,
    /** At most 32 bytes on the wire. */
    val appVersion: String,
    val profile: ProfileCard,
    /** 16 bytes. */
    val challenge: ByteArray,
    /** An echoed 16-byte challenge, if any. */
    val echo: ByteArray? = null,
    /** 0..65535 when present. */
    val activeLinks: Int? = null,
) : Payload {

    init {
        // Checked in the constructor as well as on decode, so toCbor never writes a value that
        // fromCbor would reject.
        require(activeLinks == null || activeLinks in 0..MAX_LINKS_FIELD) { "activeLinks out of range" }
    }

    override val type: PacketType get() = PacketType.HELLO

    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Int(minVersion.toLong()),
        2 to Cbor.Int(maxVersion.toLong()),
        3 to Cbor.Int(Capability.toBits(capabilities)),
        4 to Cbor.Text(appVersion),
        5 to profile.toCbor(),
        6 to Cbor.Bytes(challenge),
        7 to echo?.let { Cbor.Bytes(it) },
        8 to activeLinks?.let { Cbor.Int(it.toLong()) },
    )

    // Data class equality would compare ByteArray by reference, so encodings are compared instead.
    override fun equals(other: Any?): Boolean = other is HelloPayload && other.encode().contentEquals(encode())

    /**
     * Cheaper than encoding the whole payload, as equals does.
     */
    override fun hashCode(): Int = profile.hashCode()

    /**
     * Written out because the generated toString would print the byte arrays as object references.
     */
    override fun toString(): String =
        "HelloPayload(minVersion=$minVersion, maxVersion=$maxVersion, capabilities=$capabilities, " +
            "appVersion=$appVersion, profile=$profile, challenge=${challenge.contentToString()}, " +
            "echo=${echo.contentToString()}, activeLinks=$activeLinks)"

    companion object {
        /** The largest value the activeLinks field can hold. */
        const val MAX_LINKS_FIELD = 0xFFFF

        /**
         * The challenge must be exactly 16 bytes, and so must echo when present.
         */
        fun fromCbor(m: Cbor.Map): HelloPayload = HelloPayload(
            minVersion = m.int(1, "minVersion", 0..255),
            maxVersion = m.int(2, "maxVersion", 0..255),
            capabilities = Capability.fromBits(m.long(3, "capabilities")),
            appVersion = m.text(4, "appVersion", 32),
            profile = ProfileCard.fromCbor(m.require(5, "profile")),
            challenge = m.bytes(6, "challenge", 16..16),
            echo = m.bytesOrNull(7, "echo", 16..16),
            activeLinks = m.intOrNull(8, "activeLinks", 0..65535),
        )
    }
}
