/*
 * Models one signed network packet: a fixed 102-byte header, a payload and a fixed-size signature,
 * kept in private copies that callers cannot change. To send, code builds an unsigned shell, signs
 * signingInput, and puts in the real signature with withSignature. Relays then change only
 * hopCount through withHopCount, and the signature still holds because signingInput writes
 * hopCount as zero. encode and decode use the same header layout in opposite directions, and
 * decode checks only structure, so its caller must verify the signature.
 */
package app.hop.core.protocol

import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketPriority
import app.hop.core.model.PacketType

/**
 * The network Packet — header + payload + signature.
 * Immutable: the signature does not cover hopCount, so relays
 * may update it via [withHopCount] without breaking authenticity.
 */
class Packet(
    val version: Int = Protocol.VERSION,
    val type: PacketType,
    val packetId: PacketId,
    senderKey: ByteArray,
    val destination: NodeId,
    val createdAt: Long,
    val lifetimeSec: Long,
    val hopLimit: Int,
    val hopCount: Int,
    payload: ByteArray,
    signature: ByteArray,
) {
    /**
     * These checks run before the defensive copies below are made, so they test the caller's
     * arrays. withHopCount, withSignature and decode all build through this constructor and are
     * checked again. The ranges match the u8, u32 and u64 widths that writeHeader uses.
     */
    init {
        require(version in 0..255)
        require(senderKey.size == 32) { "sender key must be 32 bytes" }
        require(lifetimeSec in 0..0xFFFFFFFFL) { "lifetime out of range" }
        require(hopLimit in 0..255 && hopCount in 0..255) { "hop fields out of range" }
        require(payload.size <= Protocol.MAX_PAYLOAD_SIZE) { "payload too large" }
        require(signature.size == Protocol.SIGNATURE_SIZE) { "signature must be ${Protocol.SIGNATURE_SIZE} bytes" }
        require(createdAt >= 0) { "createdAt must be >= 0" }
    }

    // Read-only views over defensive copies.
    private val senderKeyBytes = senderKey.copyOf()
    private val payloadBytes = payload.copyOf()
    private val signatureBytes = signature.copyOf()

    /**
     * Each read returns a fresh copy, so a caller may change the result without touching the
     * packet.
     */
    val senderKey: ByteArray get() = senderKeyBytes.copyOf()
    /**
     * Derived from the key once, on first access.
     */
    val senderId: NodeId by lazy {
        NodeId.fromSigningKey(senderKeyBytes)
    }
    val payload: ByteArray get() = payloadBytes.copyOf()
    val payloadSize: Int get() = payloadBytes.size
    val signature: ByteArray get() = signatureBytes.copyOf()

    /** Total encoded size: 102-byte header + payload + 64-byte signature. */
    val encodedSize: Int get() = payloadBytes.size + Protocol.HEADER_SIZE + Protocol.SIGNATURE_SIZE

    /**
     * createdAt is in milliseconds and lifetime in seconds, so createdAt 1000 with lifetimeSec 60
     * expires at 61000, and isExpired is already true at exactly 61000.
     */
    val expiresAt: Long get() = createdAt + lifetimeSec * 1000L
    fun isExpired(nowMillis: Long): Boolean = nowMillis >= expiresAt

    /** Strictly remaining distance. */
    val remainingHops: Int get() = hopLimit - hopCount

    /** Effective ceiling — the stricter of hopLimit and the type policy. */
    val hopCeiling: Int get() = minOf(hopLimit, Protocol.policy(type).maxHopLimit)

    val priority: PacketPriority get() = type.priority

    /** Relay updates only the outer hopCount (signature unchanged). */
    fun withHopCount(newHopCount: Int) = Packet(
        version, type, packetId, senderKeyBytes, destination,
        createdAt, lifetimeSec, hopLimit, newHopCount, payloadBytes, signatureBytes,
    )

    /** Same packet with a replaced signature. */
    fun withSignature(newSignature: ByteArray) = Packet(
        version, type, packetId, senderKeyBytes, destination,
        createdAt, lifetimeSec, hopLimit, hopCount, payloadBytes, newSignature,
    )

    /**
     * Signature input: context || header with hopCount := 0 || payload.
     */
    fun signingInput(): ByteArray {
        // Sizes the writer exactly: context length, plus the 102-byte header, plus the payload.
        val counted = Protocol.PACKET_SIGNATURE_CONTEXT.size + Protocol.HEADER_SIZE + payloadBytes.size
        return ByteWriter(counted).apply {
            bytes(Protocol.PACKET_SIGNATURE_CONTEXT)
            // hopCount is written as 0 so that relays raising it leave the signature valid. Every
            // other header field, the payload length included, is signed.
            writeHeader(this, hopCountOverride = 0)
            bytes(payloadBytes)
        }.toByteArray()
    }

    /** Associated data: the fixed header fields up to hopLimit, without hopCount and payload length. */
    fun associatedData(): ByteArray = associatedData(
        version, type, packetId, senderKeyBytes, destination, createdAt, lifetimeSec, hopLimit,
    )

    /**
     * Writes the header with the real hopCount, then the payload, then the signature, in the same
     * order decode reads them back.
     */
    fun encode(): ByteArray = ByteWriter(encodedSize).apply {
        writeHeader(this, hopCount)
        bytes(payloadBytes)
        bytes(signatureBytes)
    }.toByteArray()

    /**
     * Field order and widths make up the wire header: four single bytes, a 16-byte id, a 32-byte
     * key, a 32-byte destination, u64 createdAt, u32 lifetime, u8 hopLimit, u8 hopCount and a u32
     * payload length, 102 bytes in all.
     */
    private fun writeHeader(w: ByteWriter, hopCountOverride: Int) {
        w
            .u8(Protocol.MAGIC)                         // magic
            .u8(version).u8(type.code).u8(0)            // Flags is reserved = 0
            .bytes(packetId.toByteArray())
            .bytes(senderKeyBytes)
            .bytes(destination.toByteArray())
            .u64(createdAt)
            .u32(lifetimeSec)
            .u8(hopLimit)
            .u8(hopCountOverride)
            .u32(payloadBytes.size.toLong())
    }

    // Equality over full encoded bytes.
    override fun equals(other: Any?) =
        other is Packet && other.encode().contentEquals(encode())

    /**
     * This agrees with equals, since equal encodings carry the same packetId. Packets that differ
     * only in hopCount hash alike but are not equal.
     */
    override fun hashCode() = packetId.hashCode()

    override fun toString(): String {
        val sender = senderId.short()
        // A broadcast destination prints as an asterisk.
        val dest = if (destination.isBroadcast) "*" else destination.short()
        return "Packet($type id=$packetId from=$sender to=$dest hops=$hopCount/$hopLimit len=${payloadBytes.size})"
    }

    /**
     * associatedData writes the first 97 header bytes and stops after hopLimit, so it leaves out
     * the hopCount and payload length that signingInput and encode add.
     */
    companion object {
        /** The associated-data bytes for a given header, without constructing a packet. */
        fun associatedData(
            version: Int,
            type: PacketType,
            packetId: PacketId,
            senderKey: ByteArray,
            destination: NodeId,
            createdAt: Long,
            lifetimeSec: Long,
            hopLimit: Int,
        ): ByteArray = ByteWriter(97)
            .u8(Protocol.MAGIC)
            .u8(version).u8(type.code).u8(0)
            .bytes(packetId.toByteArray())
            .bytes(senderKey)
            .bytes(destination.toByteArray())
            .u64(createdAt).u32(lifetimeSec).u8(hopLimit)
            .toByteArray()

        /**
         * Unsigned shell for the sign flow. createdAt IS packetId.timestampMillis;
         * hopCount starts at 1. The signature is all zeros and must be replaced
         * via [withSignature] before use.
         */
        fun unsigned(
            type: PacketType,
            packetId: PacketId,
            senderKey: ByteArray,
            destination: NodeId,
            payload: ByteArray,
            lifetimeSec: Long = Protocol.policy(type).defaultLifetimeSec,
            hopLimit: Int = Protocol.policy(type).defaultHopLimit,
        ) = Packet(
            type = type,
            packetId = packetId,
            senderKey = senderKey,
            destination = destination,
            createdAt = packetId.timestampMillis,
            lifetimeSec = lifetimeSec,
            hopLimit = hopLimit,
            hopCount = 1,
            payload = payload,
            signature = ByteArray(Protocol.SIGNATURE_SIZE),
        )

        /**
         * Strict decoder: exact size, fixed header, known type only,
         * no trailing bytes, payload within the size limit. Does NOT verify the
         * signature.
         */
        fun decode(bytes: ByteArray): Packet {
            // Rejects on total size before any field is read: more than MAX_PACKET_SIZE, or fewer
            // than the 166 bytes of header plus signature with an empty payload.
            if (bytes.size > Protocol.MAX_PACKET_SIZE) {
                fail(ProtocolError.OVERSIZED, "${bytes.size} bytes")
            }
            if (bytes.size < Protocol.HEADER_SIZE + Protocol.SIGNATURE_SIZE) {
                fail(ProtocolError.TRUNCATED, "${bytes.size} bytes")
            }
            val r = ByteReader(bytes)
            if (r.u8() != Protocol.MAGIC) {
                fail(ProtocolError.BAD_MAGIC, "not a HOP packet")
            }
            // Decoding accepts only the supported version range, which is narrower than the 0..255
            // the constructor allows.
            val version = r.u8().also {
                if (it !in Protocol.MIN_SUPPORTED_VERSION..Protocol.MAX_SUPPORTED_VERSION) {
                    fail(ProtocolError.UNSUPPORTED_VERSION, "version $it")
                }
            }
            val typeCode = r.u8()
            val type = PacketType.fromCode(typeCode)
                ?: fail(ProtocolError.UNKNOWN_PACKET_TYPE, "type 0x${typeCode.toString(16)}")
            // The flags byte is reserved and encode always writes 0, so any other value is
            // refused.
            if (r.u8() != 0) fail(ProtocolError.RESERVED_FLAGS, "flags must be 0")

            val packetId = PacketId(r.bytes(16))
            val senderKey = r.bytes(32)
            val destination = NodeId(r.bytes(32))
            val createdAt = r.u64()
            // Reports a negative createdAt as a ProtocolError instead of the constructor's
            // IllegalArgumentException.
            if (createdAt < 0) fail(ProtocolError.INVALID_FIELD, "createdAt")
            val lifetimeSec = r.u32()
            val hopLimit = r.u8()
            val hopCount = r.u8()
            val payloadSize = r.u32()
            // Bounding payloadSize first keeps its toInt conversion within the payload limit
            // before it enters the size sum.
            if (payloadSize > Protocol.MAX_PAYLOAD_SIZE) {
                fail(ProtocolError.OVERSIZED, "payload $payloadSize")
            }
            // The declared length must cover every byte. With payloadSize 10 the input must be
            // exactly 176 bytes: fewer is TRUNCATED and more is TRAILING_BYTES.
            val expected = payloadSize.toInt() + Protocol.HEADER_SIZE + Protocol.SIGNATURE_SIZE
            if (bytes.size < expected) {
                fail(ProtocolError.TRUNCATED, "expected $expected bytes, got ${bytes.size}")
            }
            if (bytes.size > expected) {
                fail(ProtocolError.TRAILING_BYTES, "expected $expected bytes, got ${bytes.size}")
            }
            // The exact-size check above keeps these two reads inside the input.
            val payload = r.bytes(payloadSize.toInt())
            val signature = r.bytes(Protocol.SIGNATURE_SIZE)

            // Builds through the constructor, so the decoded packet gets its own copies and the
            // same invariants as a locally built one.
            return Packet(
                version, type, packetId, senderKey, destination, createdAt,
                lifetimeSec, hopLimit, hopCount, payload, signature,
            )
        }
    }
}
