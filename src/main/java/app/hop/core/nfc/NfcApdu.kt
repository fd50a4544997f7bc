package app.hop.core.nfc

/**
 * APDU framing and the 0x90-based status-word convention: success SW `9000`,
 * failure `SW1 != 0x90`.
 *
 * - **CLA `0x00`** — ISO-7816 commands: SELECT only.
 * - **CLA `0x80`** — Hop proprietary commands:
 *   `INS 0xD0` WRITE (`P1` = sequence, `P2` bit0 = last chunk),
 *   `INS 0xD2` READ (`P1` = sequence), `INS 0xD4` DONE (terminates the session).
 */
internal object NfcApdu {
    /** Hop proprietary AID `F0 48 4F 50 01` ("HOP", version 1). */
    val AID: ByteArray = byteArrayOf(
        0xF0.toByte(), 0x48, 0x4F, 0x50, 0x01,
    )
    /**
     * Must spell the same five bytes as AID.
     */
    const val AID_HEX: String = "F0484F5001"

    const val CLA_ISO: Int = 0x00
    const val CLA_HOP: Int = 0x80

    const val INS_SELECT: Int = 0xA4
    const val INS_WRITE: Int = 0xD0
    const val INS_READ: Int = 0xD2
    const val INS_DONE: Int = 0xD4

    /** `P2` bit 0 of WRITE: final chunk of this side's message. */
    const val FLAG_LAST: Int = 0x01

    /** Largest per-chunk data field (`Lc`) in bytes. */
    const val MAX_CHUNK = 240

    /** Largest total message in bytes. */
    const val MAX_MESSAGE = 2048

    const val SW_OK = 0x9000
    const val SW_WRONG_P1P2 = 0x6A86
    const val SW_WRONG_LENGTH = 0x6700
    const val SW_CLA_UNKNOWN = 0x6E00
    const val SW_INS_UNKNOWN = 0x6D00
    const val SW_INACTIVE = 0x6982
    const val SW_NOT_FOUND = 0x6A82
    const val SW_BAD_DATA = 0x6A80
    /** Card is busy: no credentials, or the cooldown/throttle applies. */
    const val SW_BUSY = 0x6985
    /** The command is not allowed in the current session state. */
    const val SW_NOT_ALLOWED = 0x6986
    const val SW_TOO_LARGE = 0x6A84
    const val SW_VERSION = 0x6A81

    /** Encodes a status word as two big-endian bytes. */
    fun status(sw: Int): ByteArray = byteArrayOf(
        (sw ushr 8).toByte(),
        sw.toByte(),
    )

    /** Builds a success response: [data] + `9000`. */
    fun ok(data: ByteArray = ByteArray(0)): ByteArray = data + status(SW_OK)

    /** The trailing status word of a response (`-1` if malformed). */
    fun statusOf(response: ByteArray): Int = when {
        // Fewer than two bytes cannot hold a status word; -1 lies outside 0..0xFFFF, so it never
        // equals a real one.
        response.size < 2 -> -1
        else ->
            ((response[response.size - 2].toInt() and 0xFF) shl 8) or
                (response[response.size - 1].toInt() and 0xFF)
    }

    /** The response body excluding the trailing status word. */
    fun dataOf(response: ByteArray): ByteArray =
        if (response.size < 2) ByteArray(0) else response.copyOfRange(0, response.size - 2)

    fun select(): NfcCommand = NfcCommand(CLA_ISO, INS_SELECT, 0x04, 0x00, AID, 0)

    /**
     * seq goes into P1 unchecked; the card's assembler rejects out-of-order values.
     */
    fun write(seq: Int, last: Boolean, chunk: ByteArray): NfcCommand =
        NfcCommand(CLA_HOP, INS_WRITE, seq, if (last) FLAG_LAST else 0, chunk)

    /**
     * The card answers a READ with one flag byte (0x01 on the final chunk), then the chunk, then
     * 9000.
     */
    fun read(seq: Int): NfcCommand = NfcCommand(CLA_HOP, INS_READ, seq, 0, ByteArray(0), 0)

    /**
     * The card rejects DONE unless P1 and P2 are both zero.
     */
    fun done(): NfcCommand = NfcCommand(CLA_HOP, INS_DONE, 0, 0, ByteArray(0))
}
