package app.hop.core.nfc

import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.InviteToken
import app.hop.core.model.NodeId
import app.hop.core.protocol.ByteReader
import app.hop.core.protocol.ByteWriter

/**
 * The application payload of the NFC exchange: the HELLO, the signed offer
 * and answer messages, and their signing inputs. Pure bytes in, bytes out:
 * this object signs nothing; callers hand it the signature and the code bytes.
 */
internal object NfcMessages {
    const val VERSION = 1

    const val NONCE_SIZE = 16
    /**
     * 3 magic bytes, 1 version byte, 2 bytes of maximum message size, 16 nonce bytes.
     */
    const val HELLO_SIZE = 22
    /**
     * Upper bound on the code length, in bytes, accepted by parseOffer and parseAnswer.
     */
    const val MAX_CODE = 1965
    /** Ed25519. */
    const val SIGNATURE_SIZE = 64

    private const val ROLE_READER = 1
    private const val ROLE_CARD = 2

    /** Prefix of the HELLO message. */
    private val MAGIC = "HOP".encodeToByteArray()

    /** Prefix of both signing inputs. */
    private val CONTEXT = "HOP-NFC-v1".encodeToByteArray()

    // ---- HELLO: 22 bytes, cleartext, unsigned ----

    class Hello(
        val version: Int,
        val maxMessage: Int,
        nonce: ByteArray,
    ) {
        private val n: ByteArray = nonce.copyOf()

        val nonce: ByteArray get() = n.copyOf()
    }

    fun hello(nonce: ByteArray): ByteArray {
        require(nonce.size == NONCE_SIZE)
        // Always advertises 2048 as the maximum message size.
        return ByteWriter(HELLO_SIZE)
            .bytes(MAGIC).u8(VERSION).u16(2048).bytes(nonce)
            .toByteArray()
    }

    fun parseHello(data: ByteArray): Hello? {
        // The exact size check means the reader below cannot run past the end; the version is
        // returned unchecked.
        if (data.size != HELLO_SIZE || !data.copyOfRange(0, 3).contentEquals(MAGIC)) return null
        val r = ByteReader(data, 3)
        return Hello(r.u8(), r.u16(), r.bytes(NONCE_SIZE))
    }

    // ---- Offer: version, nonce, u16 code length, code, signature ----
    // ---- Answer: version, u16 code length, code, signature ----
    // The code length is big-endian; code bytes are 0x21..0x7E only.

    /** An answer message. [parseAnswer] only decodes its structure;
     *  use [checkPeer] for the acceptance decision. */
    class Answer(val code: String, val codeBytes: ByteArray, val signature: ByteArray)

    /** Version byte of [message], or -1 for an empty message. */
    internal fun versionOf(message: ByteArray): Int =
        if (message.isEmpty()) -1 else message[0].toInt() and 0xFF

    internal class Offer(
        val nonce: ByteArray,
        val code: String,
        val codeBytes: ByteArray,
        val signature: ByteArray,
    )

    /**
     * 19 is 1 version byte, 16 nonce bytes and a 2-byte length; a 100-byte code gives 19 + 100 +
     * 64 = 183 bytes.
     */
    internal fun offer(nonce: ByteArray, codeBytes: ByteArray, signature: ByteArray): ByteArray =
        ByteWriter(19 + codeBytes.size + SIGNATURE_SIZE)
            .u8(VERSION).bytes(nonce).u16(codeBytes.size).bytes(codeBytes).bytes(signature)
            .toByteArray()

    internal fun parseOffer(m: ByteArray): Offer? {
        /**
         * Ensures the length field at offsets 17 and 18 exists before it is read.
         */
        if (m.size < 19 + SIGNATURE_SIZE || versionOf(m) != VERSION) return null
        val nonce = m.copyOfRange(1, 1 + NONCE_SIZE)
        val codeLen = u16(m, 1 + NONCE_SIZE)
        /**
         * The exact total size refuses both truncated messages and trailing bytes.
         */
        if (codeLen == 0 || codeLen > MAX_CODE || m.size != 19 + codeLen + SIGNATURE_SIZE) return null
        val codeBytes = m.copyOfRange(19, 19 + codeLen)
        val code = codeText(codeBytes) ?: return null
        return Offer(nonce, code, codeBytes, m.copyOfRange(19 + codeLen, m.size))
    }

    /**
     * 3 is the version byte plus the 2-byte code length.
     */
    internal fun answer(codeBytes: ByteArray, signature: ByteArray): ByteArray =
        ByteWriter(3 + codeBytes.size + SIGNATURE_SIZE)
            .u8(VERSION).u16(codeBytes.size).bytes(codeBytes).bytes(signature)
            .toByteArray()

    internal fun parseAnswer(m: ByteArray): Answer? {
        // Ensures the length field at offsets 1 and 2 exists before it is read.
        if (m.size < 3 + SIGNATURE_SIZE || versionOf(m) != VERSION) return null
        val codeLen = u16(m, 1)
        if (codeLen == 0 || codeLen > MAX_CODE || m.size != 3 + codeLen + SIGNATURE_SIZE) return null
        val codeBytes = m.copyOfRange(3, 3 + codeLen)
        val code = codeText(codeBytes) ?: return null
        return Answer(code, codeBytes, m.copyOfRange(3 + codeLen, m.size))
    }

    // ---- Signing inputs ----

    internal fun readerInput(cardNonce: ByteArray, readerNonce: ByteArray, readerCode: ByteArray): NfcSigningInput =
        NfcSigningInput(
            ByteWriter(CONTEXT.size + 1 + 16 + 16 + 2 + readerCode.size)
                .bytes(CONTEXT).u8(ROLE_READER).bytes(cardNonce).bytes(readerNonce)
                .u16(readerCode.size).bytes(readerCode).toByteArray(),
        )

    /**
     * The role byte differs from the reader input, so a reader signature never verifies as a card
     * one; length prefixes fix where each code ends.
     */
    internal fun cardInput(
        cardNonce: ByteArray,
        readerNonce: ByteArray,
        readerCode: ByteArray,
        cardCode: ByteArray,
    ): NfcSigningInput =
        NfcSigningInput(
            ByteWriter(CONTEXT.size + 1 + 16 + 16 + 2 + readerCode.size + 2 + cardCode.size)
                .bytes(CONTEXT).u8(ROLE_CARD).bytes(cardNonce).bytes(readerNonce)
                .u16(readerCode.size).bytes(readerCode).u16(cardCode.size).bytes(cardCode)
                .toByteArray(),
        )

    /**
     * A scanned HOP1 code plus the signature the scanned party made over
     * [input]. Every non-acceptance is null. [own] runs exactly when the
     * code names the caller itself.
     */
    internal fun checkPeer(
        code: String,
        signature: ByteArray,
        input: NfcSigningInput,
        crypto: CryptoProvider,
        self: NodeId,
        own: (() -> Unit)? = null,
    ): NfcPeer? {
        if (!code.startsWith("HOP1:")) return null
        val parsed = ContactCode.parse(code, crypto, ContactCode.Origin.SCANNED_IN_PERSON) as? ContactCode.Result.Ok
            ?: return null
        val token: InviteToken = parsed.inviteToken ?: return null
        // Checked before the signature, so own runs for any parsed own code whatever its
        // signature.
        if (parsed.card.nodeId == self) {
            own?.invoke()
            return null
        }
        // A wrong-length signature is refused before verify is called.
        if (signature.size != SIGNATURE_SIZE ||
            !crypto.verify(parsed.card.signingKey, input.bytes, signature)
        ) return null
        return NfcPeer(code, parsed.card, token)
    }

    // ---- shared helpers ----

    /** Bytes 0x21..0x7E only, else null. */
    private fun codeText(b: ByteArray): String? {
        // ASCII only, so the decoded string has one character per byte.
        for (x in b) if (x !in 0x21..0x7E) return null
        return b.decodeToString()
    }

    /**
     * Big-endian: bytes 0x01 0x2C give 300.
     */
    private fun u16(b: ByteArray, at: Int): Int = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
}
