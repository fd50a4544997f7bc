/*
 * Pins the wire constants (version range, header, signature and size bounds, clock-skew windows,
 * signature domain labels) and a per-packet-type policy table giving default and maximum lifetime,
 * hop limit and payload cap.
 */
package app.hop.core.protocol

import app.hop.core.model.PacketType

/** Wire constants pinned by the protocol specification. */
object Protocol {

    const val VERSION = 1

    /**
     * Inclusive range 1..1, so only VERSION falls inside it.
     */
    const val MIN_SUPPORTED_VERSION = 1
    const val MAX_SUPPORTED_VERSION = 1

    /** Packet magic byte. */
    const val MAGIC = 72

    /** Fixed header size in bytes. */
    const val HEADER_SIZE = 102

    /**
     * Also counted in MAX_PAYLOAD_SIZE: 32768 − 102 − 64 = 32602.
     */
    const val SIGNATURE_SIZE = 64

    /** 32768 - HEADER_SIZE - SIGNATURE_SIZE. */
    const val MAX_PAYLOAD_SIZE = 32_602

    const val MAX_PACKET_SIZE = 32_768

    const val DEFAULT_MAX_HOPS = 8

    const val MAX_HOP_LIMIT = 16

    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    const val MAX_FUTURE_SKEW_MS = 15 * 60 * 1000L

    /**
     * These units are seconds; millisecond values multiply by 1000, so LINK_LOCAL_PAST_SKEW_MS is
     * 600000 and CONTROL_LIFETIME_SEC is 300.
     */
    private const val MINUTE = 60L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR

    /** Past clock skew tolerated for link-local packets only. */
    const val LINK_LOCAL_PAST_SKEW_MS = 10 * MINUTE * 1000

    /** Control packets live at most five minutes. */
    const val CONTROL_LIFETIME_SEC = 5 * MINUTE

    /** Domain-separation label for packet signatures. ASCII, no trailing byte. */
    val PACKET_SIGNATURE_CONTEXT: ByteArray = "HOP-PACKET-v1".encodeToByteArray()

    /** Domain-separation label for profile signatures. */
    val PROFILE_SIGNATURE_CONTEXT: ByteArray = "HOP-PROFILE-v1".encodeToByteArray()

    /**
     * Lifetimes are in seconds; maxHopLimit defaults to defaultHopLimit and no branch of policy
     * overrides it, so each type's ceiling equals its default.
     */
    data class TypePolicy(
        val defaultLifetimeSec: Long,
        val maxLifetimeSec: Long,
        val defaultHopLimit: Int,
        val maxPayload: Int,
        val maxHopLimit: Int = defaultHopLimit,
    )

    fun policy(type: PacketType): TypePolicy = when (type) {
        PacketType.HELLO,
        PacketType.PEER_INFO,
        PacketType.ROUTE_INFO,
        -> TypePolicy(MINUTE, CONTROL_LIFETIME_SEC, 1, 8 * 1024)

        PacketType.INVENTORY, PacketType.REQUEST -> TypePolicy(MINUTE, CONTROL_LIFETIME_SEC, 1, 8 * 1024)

        PacketType.PING, PacketType.PONG -> TypePolicy(MINUTE, CONTROL_LIFETIME_SEC, 1, 64)

        // A three-day default is 259200 seconds, capped at seven days (604800).
        PacketType.MESSAGE -> TypePolicy(3 * DAY, 7 * DAY, 8, 30 * 1024)

        PacketType.ACK, PacketType.READ_ACK -> TypePolicy(3 * DAY, 7 * DAY, 8, 128)

        PacketType.BROADCAST -> TypePolicy(30 * MINUTE, HOUR, 4, 2 * 1024)

        PacketType.SOS -> TypePolicy(DAY, 3 * DAY, 8, 2 * 1024)

        PacketType.VOICE_ROOM -> TypePolicy(15 * MINUTE, 15 * MINUTE, 4, 2 * 1024)

        PacketType.FILE_META -> TypePolicy(1 * DAY, 7 * DAY, 8, 2 * 1024)

        PacketType.FILE_CHUNK -> TypePolicy(DAY, 7 * DAY, 8, 20 * 1024)

        PacketType.PUSH_REGISTER -> TypePolicy(
            defaultLifetimeSec = MINUTE,
            maxLifetimeSec = 5 * MINUTE,
            defaultHopLimit = 1,
            maxPayload = 4608,
        )
    }

}
