package app.hop.core.protocol

import app.hop.core.model.PacketType

/**
 * Registers (or unregisters) this node's push token with a push provider.
 *
 * [token] is the provider's device handle: the raw bytes of an APNs push token,
 * or a UTF-8 FCM registration token of up to [MAX_FCM_TOKEN] bytes.
 * [topic] is the APNs topic or, for FCM, the app's package name.
 */
data class PushRegisterPayload(
    val register: Boolean,
    val token: ByteArray? = null,
    val topic: String? = null,
    val environment: Environment = Environment.PRODUCTION,
    val provider: Provider = Provider.APNS,
) : Payload {

    /** Which push service wakes this device. */
    enum class Provider(
        val code: Int,
        /** Accepted token size in bytes. */
        val tokenSize: IntRange,
    ) {
        /**
         * The code is the wire value at key 5; APNs is the default, so its code 0 is never
         * written.
         */
        APNS(0, 8..100),
        // An FCM registration token is an opaque UTF-8 string, not a fixed-size handle.
        FCM(1, 8..MAX_FCM_TOKEN),
        ;

        companion object {
            /**
             * Returns null for an unknown code; fromCbor turns that into a protocol error.
             */
            fun fromCode(code: Int): Provider? = entries.firstOrNull { it.code == code }
        }
    }

    /** Which gateway environment this registration is for. */
    enum class Environment(val code: Int) {
        PRODUCTION(0),
        DEVELOPMENT(1),
    }

    init {
        if (register) {
            require(token != null && token.size in provider.tokenSize) {
                "token must be ${provider.tokenSize.first}..${provider.tokenSize.last} bytes"
            }
            require(topic != null && topic.isNotEmpty() && topic.length <= MAX_TOPIC) {
                "topic must be 1..$MAX_TOPIC characters"
            }
            // The require above smart-casts token to non-null here.
            if (provider == Provider.FCM) {
                // A registration-id is letters, digits and ":_-.".
                require(token.all { isFcmTokenByte(it) }) {
                    "an FCM token is ASCII letters, digits and _-:."
                }
                require(environment == Environment.PRODUCTION) { "FCM has no sandbox" }
            }
        } else {
            // An unregistration keeps its provider but carries no token or topic, and its
            // environment is never encoded.
            require(token == null && topic == null) { "an unregistration carries no token" }
        }
    }

    override val type: PacketType get() = PacketType.PUSH_REGISTER

    /** The FCM token as text, or null when the provider is not FCM or there is no token. */
    val fcmToken: String? get() =
        if (provider == Provider.FCM) token?.decodeToString() else null

    /**
     * Keys 2 through 5 may be null; an APNs unregistration has a value only at key 1.
     */
    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Int(if (register) 1L else 0L),
        2 to token?.let { Cbor.Bytes(it) },
        3 to topic?.let { Cbor.Text(it) },
        // The environment is only written for a registration, the provider only when it is not APNs.
        4 to (if (register) Cbor.Int(environment.code.toLong()) else null),
        5 to (if (provider != Provider.APNS) Cbor.Int(provider.code.toLong()) else null),
    )

    /**
     * Compares encoded bytes, because a data class compares ByteArray fields by reference. Two
     * unregistrations that differ only in environment are therefore equal.
     */
    override fun equals(other: Any?): Boolean =
        other is PushRegisterPayload && other.encode().contentEquals(encode())

    override fun hashCode(): Int = encode().contentHashCode()

    /**
     * The token is never printed.
     */
    override fun toString(): String =
        if (register) {
            "PushRegister(register, $provider, $topic, $environment)"
        } else {
            "PushRegister(unregister, $provider)"
        }

    companion object {
        val TOKEN_SIZE = 8..100

        /** Largest accepted FCM token, in bytes. */
        const val MAX_FCM_TOKEN = 4096

        const val MAX_TOPIC = 100

        /** Whether [b] may appear in an FCM token: ASCII letters, digits and `_-:.`. */
        fun isFcmTokenByte(b: Byte): Boolean {
            val c = b.toInt().toChar()
            return c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' ||
                c == '_' || c == '-' || c == ':' || c == '.'
        }

        fun unregister(provider: Provider = Provider.APNS) =
            PushRegisterPayload(register = false, provider = provider)

        /** A token is letters, digits and punctuation; the constructor refuses the rest. */
        fun fcm(token: String, packageName: String) = PushRegisterPayload(
            register = true,
            token = token.encodeToByteArray(),
            topic = packageName,
            environment = Environment.PRODUCTION,
            provider = Provider.FCM,
        )

        fun fromCbor(m: Cbor.Map): PushRegisterPayload {
            val action = m.int(1, "action", 0..1)
            // An absent key 5 means APNs, matching toCbor, which leaves it out for APNs.
            val provider = m.intOrNull(5, "provider", 0..0xFF)?.let { code ->
                Provider.fromCode(code)
                    ?: fail(ProtocolError.INVALID_FIELD, "unknown push provider $code")
            } ?: Provider.APNS
            // Any token, topic or environment sent with action 0 is ignored, since the constructor
            // requires them null.
            return if (action == 0) {
                PushRegisterPayload(register = false, provider = provider)
            } else {
                // The provider is read first because it picks the accepted token size here.
                val environmentCode = m.int(4, "environment", 0..1)
                val token = m.bytes(2, "token", provider.tokenSize)
                // These checks repeat the constructor's rules so that bad input fails as a
                // ProtocolError rather than an IllegalArgumentException.
                if (provider == Provider.FCM) {
                    if (!token.all { isFcmTokenByte(it) }) {
                        fail(ProtocolError.INVALID_FIELD, "FCM token has characters a token never has")
                    }
                    if (environmentCode != Environment.PRODUCTION.code) {
                        fail(ProtocolError.INVALID_FIELD, "FCM has no sandbox")
                    }
                }
                // Environment.entries.first cannot throw, because the environment code was already
                // limited to 0..1.
                PushRegisterPayload(
                    register = true,
                    token = token,
                    topic = m.text(3, "topic", MAX_TOPIC).also { t ->
                        if (t.isEmpty()) fail(ProtocolError.INVALID_FIELD, "topic is empty")
                    },
                    environment = Environment.entries.first { it.code == environmentCode },
                    provider = provider,
                )
            }
        }
    }
}
