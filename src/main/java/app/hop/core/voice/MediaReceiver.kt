package app.hop.core.voice

import app.hop.core.crypto.Aes256Gcm

/**
 * The opening half of media sealing — a cache of future epoch keys lets
 * frames from upcoming epochs be opened, and the previous epoch stays usable
 * for a grace period after rotation.
 *
 * The mutable epoch state is guarded by a [SealLock] spin lock.
 */
internal class MediaReceiver(secret: ByteArray, private val graceMs: Long = DEFAULT_GRACE_MS) {

    /**
     * Each epoch keeps its own replay window, so counters may restart at every epoch.
     */
    private class Epoch(val number: Long, val aead: Aes256Gcm, var retireAt: Long = Long.MAX_VALUE) {
        val window = ReplayWindow()
    }

    /** The epoch now being opened under, or 0 once destroyed. */
    val epoch: Long
        get() {
            // Busy-waits; every holder must release in finally or all openers spin forever.
            while (!lock.held.compareAndSet(0, 1)) {
            }
            try {
                return current?.number ?: 0L
            } finally {
                lock.held.set(0)
            }
        }

    private val lock = SealLock()

    /**
     * A private copy. It is zeroed on advance or destroy without touching the caller's array.
     */
    private var chain = secret.copyOf()

    /**
     * Both sides start at epoch 1.
     */
    private var current: Epoch? = Epoch(1, aead(chain))

    private var previous: Epoch? = null

    /**
     * Slot i holds epoch current+1+i; slots are filled lazily.
     */
    private var ahead = arrayOfNulls<Epoch>(MAX_AHEAD)

    private var aheadChains = arrayOfNulls<ByteArray>(MAX_AHEAD)

    /**
     * One shared nonce buffer, so it is only safe under the lock.
     */
    private val nonce = ByteArray(12)

    init {
        require(chain.size == MediaKeys.SECRET_SIZE) { "media secret must be 32 bytes" }
    }

    /** Open a `VOICE_MEDIA` record's payload at [nowMs]. */
    fun open(frame: ByteArray, nowMs: Long): MediaResult {
        // Checked before allocating, so oversized input never sizes the output buffer.
        if (frame.size > MediaFrame.MAX_SIZE) return MediaResult.Rejected(VoiceProblem.TOO_LARGE)
        // Header and tag are not payload: a 100-byte frame gives 65 bytes. Short frames get an
        // empty buffer and fail as MALFORMED inside.
        val out = ByteArray((frame.size - MediaFrame.MIN_SIZE).coerceAtLeast(0))
        val count = openInto(frame, nowMs, out)
        // Reverses fail(): -1 maps to ordinal 0.
        if (count < 0) return MediaResult.Rejected(VoiceProblem.entries[-count - 1])
        return MediaResult.Frame(
            sender = frame[6].toInt() and 0xFF,
            sequence = frame.u32(7),
            timestamp = frame.u32(11),
            epoch = frame.u32(2),
            payload = out
        )
    }

    /**
     * Opens [frame] into [out]; returns the payload size, or a negative
     * code naming the [VoiceProblem].
     */
    internal fun openInto(frame: ByteArray, nowMs: Long, out: ByteArray): Int {
        while (!lock.held.compareAndSet(0, 1)) {
        }
        try {
            return openLocked(frame, nowMs, out)
        } finally {
            lock.held.set(0)
        }
    }

    private fun openLocked(frame: ByteArray, nowMs: Long, out: ByteArray): Int {
        // Codes are negative and never 0, so they cannot be mistaken for an empty payload size.
        fun fail(problem: VoiceProblem): Int = -(problem.ordinal + 1)

        val current = this.current ?: return fail(VoiceProblem.CLOSED)
        if (frame.size > MediaFrame.MAX_SIZE) return fail(VoiceProblem.TOO_LARGE)
        if (frame.size < MediaFrame.MIN_SIZE) return fail(VoiceProblem.MALFORMED)
        if ((frame[0].toInt() and 0xFF) != MediaFrame.VERSION) return fail(VoiceProblem.UNSUPPORTED_VERSION)
        if (frame[1] != 0.toByte()) return fail(VoiceProblem.MALFORMED)
        // Sender tags above 250 are rejected as malformed.
        if ((frame[6].toInt() and 0xFF) > 250) return fail(VoiceProblem.MALFORMED)
        // Always at least 0 here, since MIN_SIZE was checked above.
        val payloadSize = frame.size - MediaFrame.MIN_SIZE
        if (out.size < payloadSize) return fail(VoiceProblem.TOO_LARGE)

        // A retired previous epoch is dropped from memory once its grace
        // elapses.
        previous?.let {
            // Grace is checked only when a frame arrives, not on a timer.
            if (nowMs >= it.retireAt) {
                it.aead.destroy()
                previous = null
            }
        }
        val frameEpoch = frame.u32(2)
        // A negative k can still match the previous epoch; anything else outside 0..MAX_AHEAD is
        // rejected.
        val k = frameEpoch - current.number
        val epoch = when {
            k == 0L -> current
            previous.let { it != null && frameEpoch == it.number } -> previous!!
            k in 1..MAX_AHEAD -> aheadEpoch(k.toInt())
            else -> return fail(VoiceProblem.UNKNOWN_EPOCH)
        }
        // The replay window tracks the counter field (bytes 15..18), not the sequence field.
        val counter = frame.u32(15)
        // Only checked here. The window moves only after the tag verifies, so a forged frame
        // cannot consume a counter.
        if (!epoch.window.mayAccept(counter)) return fail(VoiceProblem.REPLAYED)
        MediaFrame.nonce(frame, nonce)
        val ok = epoch.aead.open(
            nonce,
            frame, 0, MediaFrame.HEADER_SIZE,
            frame, MediaFrame.HEADER_SIZE, frame.size - MediaFrame.HEADER_SIZE,
            out, 0
        )
        if (!ok) return fail(VoiceProblem.NOT_AUTHENTIC)
        epoch.window.accept(counter)
        // Rotation follows only an authenticated frame from a later epoch.
        if (k > 0) advanceTo(k.toInt(), current, nowMs)
        return payloadSize
    }

    /** The cached future epoch `k` ticks ahead, deriving any gap forward. */
    private fun aheadEpoch(k: Int): Epoch {
        val current = this.current!!
        for (i in 0 until k) {
            if (ahead[i] == null) {
                // Each chain secret derives from the one before, so skipping to k derives every
                // epoch in between.
                val parent = if (i == 0) chain else aheadChains[i - 1]!!
                val child = MediaKeys.next(parent)
                aheadChains[i] = child
                ahead[i] = Epoch(current.number + 1 + i, aead(child))
                derivations++
            }
        }
        return ahead[k - 1]!!
    }

    /** Shift the ring forward k ticks — the old current enters grace. */
    private fun advanceTo(k: Int, cur: Epoch, nowMs: Long) {
        previous?.aead?.destroy()
        // The old current keeps opening late frames until nowMs + graceMs.
        cur.retireAt = nowMs + graceMs
        previous = cur
        current = ahead[k - 1]
        // The new chain is the one of the epoch now current, so further derivation starts there.
        chain.fill(0)
        chain = aheadChains[k - 1]!!
        // Skipped epochs below the new current are burnt. With current 5 and k = 2, epoch 6 is
        // destroyed, 7 becomes current, and 8 and 9 shift to slots 0 and 1.
        for (i in 0 until k - 1) {
            ahead[i]?.aead?.destroy()
            aheadChains[i]?.fill(0)
        }
        val newAhead = arrayOfNulls<Epoch>(MAX_AHEAD)
        val newChains = arrayOfNulls<ByteArray>(MAX_AHEAD)
        for (i in k until MAX_AHEAD) {
            newAhead[i - k] = ahead[i]
            newChains[i - k] = aheadChains[i]
        }
        ahead = newAhead
        aheadChains = newChains
    }

    /** Burn every media key, previous and cached future epochs with them. */
    fun destroy() {
        while (!lock.held.compareAndSet(0, 1)) {
        }
        try {
            current?.aead?.destroy()
            previous?.aead?.destroy()
            for (i in 0 until MAX_AHEAD) {
                ahead[i]?.aead?.destroy()
                aheadChains[i]?.fill(0)
                ahead[i] = null
                aheadChains[i] = null
            }
            // After this, current is null and every open fails with CLOSED.
            chain.fill(0)
            current = null
            previous = null
        } finally {
            lock.held.set(0)
        }
    }

    /** The number of future epoch keys this direction has derived. */
    internal var derivations = 0
        private set

    /**
     * Builds an epoch's cipher from its chain secret; the chain itself stays with the caller.
     */
    private fun aead(secret: ByteArray): Aes256Gcm {
        val key = MediaKeys.aesKey(secret)
        val aead = Aes256Gcm(key)
        key.fill(0)
        return aead
    }

    companion object {
        /**
         * Frames at most four epochs beyond current are accepted.
         */
        const val MAX_AHEAD = 4
        /**
         * Two seconds of grace for the previous epoch after rotation.
         */
        const val DEFAULT_GRACE_MS = 2_000L
    }
}
