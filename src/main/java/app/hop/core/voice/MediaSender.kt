package app.hop.core.voice

import app.hop.core.crypto.Aes256Gcm

/**
 * The outbound half of a media stream.
 *
 * Owns the rolling key and the counter: it derives the epoch key once and seals
 * frame after frame under it. When the epoch's frame budget or its time limit
 * is reached, it advances on the caller's clock.
 *
 * Two threads sealing at once would read the same `counter` and put both frames
 * under one nonce. So every entry point takes [sealLock], and a destroyed
 * sender refuses to seal.
 */
class MediaSender(
    secret: ByteArray,
    private val framesPerEpoch: Long = 2_147_483_648L,
    private val epochMs: Long = 3_600_000L,
) {
    /**
     * Private copy: wiping it on advance or destroy leaves the caller's array untouched.
     */
    private var chain = secret.copyOf()
    private var aead = Aes256Gcm(MediaKeys.aesKey(chain))
    var epoch = 1L
        private set
    private var counter = 0L
    /**
     * Sentinel value: the epoch clock starts at the first seal's nowMs, not at construction.
     */
    private var epochStart = Long.MIN_VALUE

    /** Set at close; a destroyed sender has no keys to step. */
    @Volatile private var destroyed = false

    init {
        require(chain.size == 32) { "media secret must be 32 bytes" }
        // The counter goes out as 4 bytes and only reaches framesPerEpoch - 1, so the largest
        // budget, 4_294_967_296, still fits: its last frame carries 4_294_967_295.
        require(framesPerEpoch in 1L..4_294_967_296L && epochMs > 0) {
            "bad epoch limits"
        }
    }

    val isDestroyed: Boolean get() = destroyed

    /** Frames sealed under the current epoch. */
    val framesInEpoch: Long get() = counter

    private val sealLock = SealLock()

    /**
     * Seal one packet into a fresh buffer.
     *
     * @param sender  the sender index, below 251.
     */
    fun seal(
        sender: Int,
        sequence: Long,
        timestamp: Long,
        payload: ByteArray,
        offset: Int,
        length: Int,
        nowMs: Long,
    ): ByteArray {
        // Written into a single header byte.
        require(sender in 0..250) { "sender index out of range" }
        require(length in 0..1275) { "bad payload range" }
        require(offset >= 0 && offset + length <= payload.size) { "bad payload range" }

        // The checks above run before the lock is taken. The finally releases the lock even when
        // sealLocked throws, for example on a destroyed sender.
        val sealLock = this.sealLock
        // Spin until the lock is free.
        while (!sealLock.held.compareAndSet(0, 1)) { }
        try {
            return sealLocked(sender, sequence, timestamp, payload, offset, length, nowMs)
        } finally {
            sealLock.held.set(0)
        }
    }

    private fun sealLocked(
        sender: Int,
        sequence: Long,
        timestamp: Long,
        payload: ByteArray,
        offset: Int,
        length: Int,
        nowMs: Long,
    ): ByteArray {
        check(!destroyed) { "media keys destroyed" }
        if (epochStart == Long.MIN_VALUE) epochStart = nowMs
        // Rotation runs before the header is written, so the frame carries the new epoch with
        // counter 0. With the default budget, counters 0..2_147_483_647 go under epoch 1, and the
        // next frame is epoch 2, counter 0.
        if (counter >= framesPerEpoch || nowMs - epochStart >= epochMs) advanceLocked(nowMs)

        // 19 header bytes, then the payload, then the 16-byte GCM tag: a 100-byte payload gives
        // 135 bytes.
        val sealed = ByteArray(length + 35)
        sealed[0] = 1
        sealed[1] = 0
        sealed.putU32(2, epoch)
        sealed[6] = sender.toByte()
        // Only the low 32 bits go out, so a sequence of 4_294_967_301 is sent as 5.
        sealed.putU32(7, sequence and 0xFFFFFFFFL)
        sealed.putU32(11, timestamp and 0xFFFFFFFFL)
        sealed.putU32(15, counter)

        // nonce is one buffer shared by every call, and it is only written while sealLock is held.
        MediaFrame.nonce(sealed, nonce)

        // AAD = the header through the counter, so a retargeted epoch fails the
        // tag rather than decrypting under the wrong key.
        aead.seal(
            nonce, sealed, 0, 19,
            payload, offset, length,
            sealed, 19,
        )
        // Incremented only after the frame is sealed, so the next frame carries the next counter
        // value.
        counter += 1
        return sealed
    }

    /**
     * Seal the whole of [payload].
     */
    fun seal(
        sender: Int, sequence: Long, timestamp: Long,
        payload: ByteArray, nowMs: Long,
    ): ByteArray {
        return seal(sender, sequence, timestamp, payload, 0, payload.size, nowMs)
    }

    /**
     * A keepalive: an empty payload with sequence and timestamp 0.
     */
    fun keepalive(sender: Int, nowMs: Long): ByteArray =
        seal(sender, 0L, 0L, EMPTY, 0, 0, nowMs)

    /**
     * Step the chain without sending a frame.
     *
     * [seal] advances on its own when the epoch's limits are reached.
     */
    fun advance(nowMs: Long) {
        val sealLock = this.sealLock
        // Spin until the lock is free.
        while (!sealLock.held.compareAndSet(0, 1)) { }
        try {
            advanceLocked(nowMs)
        } finally {
            sealLock.held.set(0)
        }
    }

    private fun advanceLocked(nowMs: Long) {
        check(!destroyed) { "media keys destroyed" }
        // The epoch field is 4 bytes; one more advance would wrap it.
        check(epoch < 4_294_967_295L) { "epochs exhausted: join again" }
        // The next chain is derived before the old one is wiped.
        val next = MediaKeys.next(chain)
        chain.fill(0)
        chain = next
        aead.destroy()
        aead = Aes256Gcm(MediaKeys.aesKey(chain))
        epoch += 1
        counter = 0
        epochStart = nowMs
    }

    /** Wipe the chain and destroy the key; later seals fail. */
    fun destroy() {
        // Set before waiting for the lock, so any seal that takes the lock after this fails its
        // check instead of using the wiped key.
        destroyed = true
        val sealLock = this.sealLock
        // Spin until the lock is free.
        while (!sealLock.held.compareAndSet(0, 1)) { }
        try {
            chain.fill(0)
            aead.destroy()
        } finally {
            sealLock.held.set(0)
        }
    }

    private val nonce = ByteArray(12)

    private companion object {
        val EMPTY = ByteArray(0)
    }
}
