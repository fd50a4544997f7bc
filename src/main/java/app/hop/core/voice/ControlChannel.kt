package app.hop.core.voice

import app.hop.core.crypto.Aes256Gcm

/**
 * The signaling channel: AES-256-GCM with one key per direction, record-number nonces,
 * [AAD] on every record. A single failed record closes the receiving side.
 */
class ControlChannel internal constructor(
    sendKey: ByteArray,
    receiveKey: ByteArray,
) {
    private val sender = Aes256Gcm(sendKey)
    private val receiver = Aes256Gcm(receiveKey)
    private val sealLock = SealLock()
    private var sendCounter = 0L
    private var receiveCounter = 0L
    private var sendClosed = false
    private var receiveClosed = false

    /** Records sealed so far. */
    val sent: Long
        get() = sendCounter

    /** Records authenticated and delivered so far. */
    val received: Long
        get() = receiveCounter

    /** Frames [message] as the next record. */
    @Throws(VoiceFormatException::class)
    fun seal(message: ControlMessage): ByteArray = sealBytes(message.encode())

    @Throws(VoiceFormatException::class)
    internal fun sealBytes(plaintext: ByteArray): ByteArray {
        val sealLock = this.sealLock
        // spin until the send side is ours
        while (!sealLock.held.compareAndSet(0, 1)) {
        }
        try {
            return sealLocked(plaintext)
        } finally {
            // Release happens in finally, so a thrown size or closed check never leaves the flag
            // held.
            sealLock.held.set(0)
        }
    }

    @Throws(VoiceFormatException::class)
    private fun sealLocked(plaintext: ByteArray): ByteArray {
        // Capping at 2^32 records keeps the counter nonce from repeating under one key.
        if (sendClosed || sendCounter >= MAX_RECORDS) {
            throw VoiceFormatException(VoiceProblem.CLOSED, "control channel closed for sending")
        }
        // the largest control message: a record minus the 16-byte tag
        if (plaintext.size > 4096) {
            throw VoiceFormatException(
                VoiceProblem.TOO_LARGE,
                "control message of ${plaintext.size} bytes",
            )
        }
        // The record is ciphertext plus a 16-byte tag. A 4096-byte message gives 4112, which is
        // MAX_RECORD.
        val record = ByteArray(plaintext.size + 16)
        sender.seal(nonce(sendCounter), AAD, 0, AAD.size, plaintext, 0, plaintext.size, record, 0)
        sendCounter += 1
        return record
    }

    /**
     * Authenticates and decodes one record. Any failure closes the receiving side.
     */
    fun open(record: ByteArray): ControlResult =
        try {
            ControlResult.Message(ControlMessage.decode(openBytes(record)))
        } catch (e: VoiceFormatException) {
            // This is also set when an authentic record fails to decode, so a bad message closes
            // the receiving side as well.
            receiveClosed = true
            ControlResult.Failed(e.problem)
        }

    @Throws(VoiceFormatException::class)
    internal fun openBytes(record: ByteArray): ByteArray {
        // Once closed, every later record fails with CLOSED.
        if (receiveClosed || receiveCounter >= MAX_RECORDS) {
            throw VoiceFormatException(VoiceProblem.CLOSED, "control channel closed for reading")
        }
        if (record.size > MAX_RECORD) {
            receiveClosed = true
            throw VoiceFormatException(VoiceProblem.TOO_LARGE, "record of ${record.size} bytes")
        }
        if (record.size < 16) {
            receiveClosed = true
            throw VoiceFormatException(VoiceProblem.MALFORMED, "record shorter than a tag")
        }
        // The check above guarantees record.size is at least 16, so this size is never negative.
        val plaintext = ByteArray(record.size - 16)
        if (!receiver.open(nonce(receiveCounter), AAD, 0, AAD.size, record, 0, record.size, plaintext, 0)) {
            receiveClosed = true
            throw VoiceFormatException(VoiceProblem.NOT_AUTHENTIC, "record ${receiveCounter + 1}")
        }
        // The counter advances only after authentication, so the next record must use the next
        // nonce in order.
        receiveCounter += 1
        return plaintext
    }

    /** Closes both directions and destroys both keys. */
    fun close() {
        val sealLock = this.sealLock
        while (!sealLock.held.compareAndSet(0, 1)) {
        }
        try {
            sendClosed = true
            sender.destroy()
        } finally {
            sealLock.held.set(0)
        }
        // The receiving side is closed outside the send flag.
        receiveClosed = true
        receiver.destroy()
    }

    /** nonce = 4 zero bytes || 64-bit big-endian record counter. */
    private fun nonce(counter: Long): ByteArray {
        val n = ByteArray(12)
        // Example: counter 258 gives bytes 10 and 11 as 0x01 0x02, with the rest zero.
        for (i in 0 until 8) n[4 + i] = (counter ushr (56 - 8 * i)).toByte()
        return n
    }

    companion object {
        private val AAD = "HOP-VOICE-v1 control".encodeToByteArray()

        /** The ceiling on records per direction. */
        const val MAX_RECORDS: Long = 1L shl 32

        /** The largest record: a 4096-byte message plus the 16-byte tag. */
        const val MAX_RECORD: Int = 4112
    }
}
