package app.hop.core.voice

import app.hop.core.model.GeoPoint
import app.hop.core.protocol.Cbor

/**
 * A voice control message: a CBOR map whose field 1 holds the message type and
 * whose other fields belong to the subclass. One [ControlMessage] subclass per
 * defined type; each owns its own fields and its own encoding.
 *
 * A type this version does not know decodes into [Unknown] rather than failing.
 * A known type whose fields are missing or out of their declared range is
 * malformed.
 */
sealed class ControlMessage private constructor(val type: Int) {

    /**
     * This message's payload as CBOR map fields 2 and up, written after the
     * type field by [encode].
     */
    internal abstract fun fields(): List<Pair<Int, Cbor?>>

    /**
     * A participant's card and signature.
     *
     * @property card the card bytes.
     * @property signature the signature bytes.
     * @param padding the number of zero bytes written as field 4; none when not positive.
     */
    class Finish(card: ByteArray, signature: ByteArray, private val padding: Int = 0) :
        ControlMessage(T_FINISH) {
        // Copied on the way in and on the way out, so no caller can change the bytes that encode,
        // equals and hashCode see.
        private val _card: ByteArray = card.copyOf()
        val card: ByteArray get() = _card.copyOf()
        private val _signature: ByteArray = signature.copyOf()
        val signature: ByteArray get() = _signature.copyOf()

        override fun fields() =
            listOf(
                2 to _card.cbor(),
                3 to _signature.cbor(),
                4 to padding.takeIf { it > 0 }?.let { ByteArray(it).cbor() },
            )

        companion object {
            /** The encoded size [padded] aims for. */
            const val PADDED_SIZE = 2200

            /**
             * Builds a [Finish] message ([card], [signature]) whose encoded size is [PADDED_SIZE]
             * where it can, padding field 4 with zeros. The length headers grow with the padding,
             * so the size is found in up to four tries; the last try is returned if none lands exactly.
             */
            fun padded(card: ByteArray, signature: ByteArray): Finish {
                // Field 4 is absent while padding is 0, so the first guess subtracts 3 bytes, the
                // cost here of field 4's key byte and a two-byte length header. Later tries only
                // add the remaining difference. For example, 2000 bytes unpadded gives 197 zeros;
                // with a 3-byte cost that lands on 2200.
                var padding = 0
                repeat(4) {
                    val size = Finish(card, signature, padding).encode().size
                    if (size == PADDED_SIZE) return Finish(card, signature, padding)
                    // When card and signature alone reach past PADDED_SIZE, padding stays 0 and
                    // the message comes back larger than PADDED_SIZE.
                    padding = maxOf(0, padding + PADDED_SIZE - size - if (padding == 0) 3 else 0)
                }
                return Finish(card, signature, padding)
            }
        }
    }

    /** The host's signature. */
    class HostFinish(signature: ByteArray) : ControlMessage(T_HOST_FINISH) {
        private val _signature: ByteArray = signature.copyOf()
        val signature: ByteArray get() = _signature.copyOf()

        override fun fields() =
            listOf(2 to _signature.cbor())
    }

    /**
     * Sent to a participant on joining: its index, the room mode, the audio
     * parameters, the current speakers and whether the source location is shared.
     *
     * @property mode the room's mode, a byte.
     */
    class Welcome(
        val participantIndex: Int,
        val mode: Int,
        val audio: AudioParams = AudioParams(),
        val speakers: List<Speaker> = emptyList(),
        val sharesSourceLocation: Boolean = false,
    ) : ControlMessage(T_WELCOME) {
        init {
            // Index 0, HOST_INDEX, is never a valid Welcome index, while a Speaker may have index
            // 0.
            require(participantIndex in 1..MAX_PARTICIPANT_INDEX) { "participant index out of range" }
            require(mode in 0..255) { "mode out of range" }
            require(speakers.size <= MAX_SPEAKERS) { "too many speakers" }
        }

        /**
         * Fields 3 and 4 are neither written nor read.
         */
        override fun fields(): List<Pair<Int, Cbor?>> =
            listOf(
                2 to participantIndex.cbor(),
                5 to mode.cbor(),
                6 to audio.toCbor(),
                7 to Cbor.Array(speakers.map(Speaker::toCbor)),
                8 to sharesSourceLocation.cbor(),
            )
    }

    /** The source's location and the time it was taken. */
    class SourceLocation(
        val position: GeoPoint,
        val locatedAt: Long,
    ) : ControlMessage(T_LOCATION) {
        override fun fields() =
            listOf(
                2 to position.latE7.cbor(),
                3 to position.lonE7.cbor(),
                4 to position.accuracyMeters?.let { it.cbor() },
                5 to locatedAt.cbor(),
            )
    }

    /** The source location is no longer shared. */
    data object LocationWithdrawn : ControlMessage(T_LOCATION_WITHDRAWN) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** Asks for the floor. */
    data object FloorRequest : ControlMessage(T_FLOOR_REQUEST) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** Releases the floor held by [index]. */
    class FloorRelease(val index: Int) : ControlMessage(T_FLOOR_RELEASE) {
        override fun fields() = listOf(2 to index.cbor())
    }

    /** Gives the floor to [index] for at most [maxTalkMs] milliseconds. */
    class FloorGrant(val index: Int, val maxTalkMs: Long) : ControlMessage(T_FLOOR_GRANT) {
        override fun fields() = listOf(2 to index.cbor(), 3 to maxTalkMs.cbor())
    }

    /** Refuses a [FloorRequest]; [reason] is [FLOOR_BUSY] or [FLOOR_NOT_ALLOWED]. */
    class FloorDeny(val reason: Int) : ControlMessage(T_FLOOR_DENY) {
        override fun fields() = listOf(2 to reason.cbor())
    }

    /**
     * The state of the floor.
     *
     * @property speaker the index holding the floor, or `null` when no one holds it.
     */
    class FloorState(val speaker: Int?) : ControlMessage(T_FLOOR_STATE) {
        /**
         * A null speaker gives a null field 2, which decode reads back as null.
         */
        override fun fields() = listOf(2 to speaker?.let { it.cbor() })
    }

    /** Grants the speaker role. */
    data object SpeakerGrant : ControlMessage(T_SPEAKER_GRANT) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** Revokes the speaker role. */
    data object SpeakerRevoke : ControlMessage(T_SPEAKER_REVOKE) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** The current speakers. */
    class Speakers(val speakers: List<Speaker>) : ControlMessage(T_SPEAKERS) {
        init {
            require(speakers.size <= MAX_SPEAKERS) { "too many speakers" }
        }

        override fun fields() = listOf(2 to Cbor.Array(speakers.map(Speaker::toCbor)))
    }

    /** Removes a participant; [reason] is [KICKED] or [BANNED]. */
    class Kick(val reason: Int) : ControlMessage(T_KICK) {
        override fun fields() = listOf(2 to reason.cbor())
    }

    /** Ends the session; [reason] is one of the `CLOSE_` codes. */
    class Close(val reason: Int) : ControlMessage(T_CLOSE) {
        override fun fields() = listOf(2 to reason.cbor())
    }

    /** Carries no fields; keeps the connection alive. */
    data object Keepalive : ControlMessage(T_KEEPALIVE) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** Admits a participant; carries no fields. */
    data object Admit : ControlMessage(T_ADMIT) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** A confirmation; carries no fields. */
    data object Confirm : ControlMessage(T_CONFIRM) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** A message type this version does not know; it keeps the type and carries no fields. */
    class Unknown(type: Int) : ControlMessage(type) {
        override fun fields(): List<Pair<Int, Cbor?>> = emptyList()
    }

    /** An entry in the speaker list: index, 32-byte key and name. */
    class Speaker(val index: Int, key: ByteArray, val name: String) {
        private val _key: ByteArray = key.copyOf()
        val key: ByteArray get() = _key.copyOf()

        init {
            require(index in 0..MAX_PARTICIPANT_INDEX) { "speaker index out of range" }
            require(_key.size == 32) { "speaker key must be 32 bytes" }
            require(name.length <= 40) { "speaker name too long" }
        }

        internal fun toCbor(): Cbor.Map =
            Cbor.map(1 to index.cbor(), 2 to _key.cbor(), 3 to name.cbor())

        override fun equals(other: Any?): Boolean =
            other is Speaker && other.index == index &&
                other._key.contentEquals(_key) && other.name == name

        /**
         * The name is left out, which still agrees with equals: equal speakers share index and
         * key.
         */
        override fun hashCode(): Int = 31 * index + _key.contentHashCode()

        override fun toString(): String = "Speaker($index, $name)"

        companion object {
            @Throws(VoiceFormatException::class)
            fun from(c: Cbor): Speaker {
                val map = c as? Cbor.Map ?: malformed("speaker must be a map")
                val f = Fields(map, "speaker")
                return Speaker(
                    f.int(1, 0..MAX_PARTICIPANT_INDEX),
                    f.bytes(2, 32..32),
                    f.text(3, 40),
                )
            }
        }
    }

    /** The audio codec parameters. */
    data class AudioParams(
        val codec: Int = CODEC_OPUS,
        val sampleRate: Int = 16_000,
        val frameMs: Int = 20,
        val bitrate: Int = 24_000,
        val channels: Int = 1,
    ) {
        init {
            require(codec in 0..255) { "bad audio parameters" }
            require(sampleRate in 8_000..48_000) { "bad audio parameters" }
            require(frameMs in 5..120) { "bad audio parameters" }
            require(bitrate in 6_000..510_000) { "bad audio parameters" }
            require(channels in 1..2) { "bad audio parameters" }
        }

        /** Samples in one frame at this rate and frame length. */
        val samplesPerFrame: Int get() = sampleRate * frameMs / 1000

        internal fun toCbor(): Cbor.Map =
            Cbor.map(
                1 to codec.cbor(),
                2 to sampleRate.cbor(),
                3 to frameMs.cbor(),
                4 to bitrate.cbor(),
                5 to channels.cbor(),
            )

        companion object {
            @Throws(VoiceFormatException::class)
            fun from(c: Cbor): AudioParams {
                val map = c as? Cbor.Map ?: malformed("audio must be a map")
                val f = Fields(map, "audio")
                // The field ranges above are wider than the init checks. A value such as sample
                // rate 1_000 passes the read, fails the init, and is reported as malformed here.
                return try {
                    AudioParams(
                        f.int(1, 0..0xff),
                        f.int(2, 0..1_000_000),
                        f.int(3, 0..1_000),
                        f.int(4, 0..10_000_000),
                        f.int(5, 0..16),
                    )
                } catch (e: IllegalArgumentException) {
                    malformed("audio: ${e.message}")
                }
            }
        }
    }

    /**
     * Equality is by type and encoded bytes, so two Unknowns of the same type are equal. Each call
     * encodes both messages.
     */
    override fun equals(other: Any?): Boolean =
        other is ControlMessage && other.type == type && other.encode().contentEquals(encode())

    override fun hashCode(): Int = encode().contentHashCode()

    /**
     * Unknown prints as its class name without the type number.
     */
    override fun toString(): String = this::class.simpleName ?: "ControlMessage($type)"

    companion object {
        // Message type numbers.
        const val T_FINISH = 0x01
        const val T_HOST_FINISH = 0x02
        const val T_WELCOME = 0x03
        const val T_LOCATION = 0x04
        const val T_LOCATION_WITHDRAWN = 0x05
        const val T_FLOOR_REQUEST = 0x06
        const val T_FLOOR_GRANT = 0x07
        const val T_FLOOR_RELEASE = 0x08
        const val T_FLOOR_DENY = 0x09
        const val T_FLOOR_STATE = 0x0a
        const val T_SPEAKER_GRANT = 0x0b
        const val T_SPEAKER_REVOKE = 0x0c
        const val T_SPEAKERS = 0x0d
        const val T_KICK = 0x0f
        const val T_CLOSE = 0x10
        const val T_KEEPALIVE = 0x11
        const val T_CONFIRM = 0x12
        const val T_ADMIT = 0x13

        // The host's participant index.
        const val HOST_INDEX = 0

        // Kick reason codes.
        const val KICKED = 0
        const val BANNED = 1

        // FloorDeny's reason codes.
        const val FLOOR_BUSY = 0
        const val FLOOR_NOT_ALLOWED = 1

        // Close's reason codes.
        const val CLOSE_LEFT = 0
        const val CLOSE_ROOM_CLOSED = 1
        const val CLOSE_TIMEOUT = 2
        const val CLOSE_ERROR = 3

        // Audio codec identifiers.
        const val CODEC_OPUS = 1

        // Limits on decoded fields.
        const val MAX_PARTICIPANT_INDEX = 250
        const val MAX_SPEAKERS = 16
        const val MAX_CARD = 2048

        // Largest encoded control message accepted by [decode].
        const val MAX_SIZE = 4096

        /**
         * Decodes a control message body; an unknown type decodes into [Unknown] rather than throwing.
         * @throws VoiceFormatException on invalid CBOR or a known type's wrong fields.
         */
        @Throws(VoiceFormatException::class)
        fun decode(bytes: ByteArray): ControlMessage {
            val map = decodeMap(bytes, "control message", MAX_SIZE)
            val f = Fields(map, "control")
            // Any type not matched below, including 0x0e, which has no constant, decodes to
            // Unknown instead of failing.
            val type = f.int(1, 0..0xffff)
            return try {
                when (type) {
                    T_FINISH -> Finish(
                        f.bytes(2, 1..MAX_CARD),
                        f.bytes(3, 64..64),
                        f.bytesOrNull(4, 0..MAX_SIZE)?.size ?: 0,
                    )
                    T_HOST_FINISH -> HostFinish(f.bytes(2, 64..64))
                    T_WELCOME -> Welcome(
                        f.int(2, 1..MAX_PARTICIPANT_INDEX),
                        f.int(5, 0..0xff),
                        f.map[6]?.let { AudioParams.from(it) } ?: malformed("audio missing"),
                        f.array(7, MAX_SPEAKERS).map { Speaker.from(it) },
                        f.bool(8),
                    )
                    T_LOCATION -> SourceLocation(
                        GeoPoint(
                            f.int(2, -900_000_000..900_000_000),
                            f.int(3, -1_800_000_000..1_800_000_000),
                            f.intOrNull(4, 0..1_000_000),
                        ),
                        f.long(5, 0L..Long.MAX_VALUE),
                    )
                    T_LOCATION_WITHDRAWN -> LocationWithdrawn
                    T_FLOOR_REQUEST -> FloorRequest
                    T_FLOOR_RELEASE -> FloorRelease(f.int(2, 0..MAX_PARTICIPANT_INDEX))
                    // Decode caps maxTalkMs at 3_600_000 ms, one hour; the constructor does not
                    // check it.
                    T_FLOOR_GRANT -> FloorGrant(f.int(2, 0..MAX_PARTICIPANT_INDEX), f.long(3, 0L..3_600_000L))
                    // Any byte is accepted here, not only FLOOR_BUSY and FLOOR_NOT_ALLOWED. Kick
                    // and Close likewise accept any byte.
                    T_FLOOR_DENY -> FloorDeny(f.int(2, 0..0xff))
                    // A missing field 2 means no one holds the floor.
                    T_FLOOR_STATE -> FloorState(f.intOrNull(2, 0..MAX_PARTICIPANT_INDEX))
                    T_SPEAKER_GRANT -> SpeakerGrant
                    T_SPEAKER_REVOKE -> SpeakerRevoke
                    T_SPEAKERS -> Speakers(f.array(2, MAX_SPEAKERS).map { Speaker.from(it) })
                    T_KICK -> Kick(f.int(2, 0..0xff))
                    T_CLOSE -> Close(f.int(2, 0..0xff))
                    T_KEEPALIVE -> Keepalive
                    T_CONFIRM -> Confirm
                    T_ADMIT -> Admit
                    else -> Unknown(type)
                }
            } catch (e: IllegalArgumentException) {
                // Out-of-range values surface as this codec's error for a known type.
                malformed("control message $type: ${e.message}")
            }
        }
    }

    /** The control message's CBOR encoding. */
    fun encode(): ByteArray =
        Cbor.map(1 to type.cbor(), *fields().toTypedArray()).encode()
}
