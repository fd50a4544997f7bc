package app.hop.core.protocol

/**
 * The recipient-encrypted inner content: a cipher suite, an encapsulated key and the ciphertext.
 *
 * Both byte arrays are copied on the way in and on the way out, so nothing outside can mutate them.
 */
class EncryptedEnvelope(
    val suite: CipherSuite,
    encapsulatedKey: ByteArray,
    ciphertext: ByteArray,
) {
    private val enc: ByteArray = encapsulatedKey.copyOf()
    private val ct: ByteArray = ciphertext.copyOf()

    val encapsulatedKey: ByteArray get() = enc.copyOf()
    val ciphertext: ByteArray get() = ct.copyOf()

    fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Int(suite.code.toLong()),
        2 to Cbor.Bytes(enc),
        3 to Cbor.Bytes(ct),
    )

    override fun equals(other: Any?): Boolean =
        other is EncryptedEnvelope && other.suite == suite &&
            other.enc.contentEquals(enc) && other.ct.contentEquals(ct)

    /**
     * Hashing only the ciphertext stays consistent with equals, since equal envelopes always have
     * equal ciphertext.
     */
    override fun hashCode(): Int = ct.contentHashCode()

    companion object {
        fun fromCbor(m: Cbor.Map): EncryptedEnvelope {
            val code = m.int(1, "suite", 0..255)
            val suite = CipherSuite.fromCode(code)
                ?: fail(ProtocolError.INVALID_FIELD, "unknown cipher suite $code")
            // Lengths are bounded here: exactly 32 bytes of encapsulated key, and 16 to 32602
            // bytes of ciphertext.
            return EncryptedEnvelope(
                suite = suite,
                encapsulatedKey = m.bytes(2, "enc", 32..32),
                ciphertext = m.bytes(3, "ciphertext", 16..32602),
            )
        }
    }
}
