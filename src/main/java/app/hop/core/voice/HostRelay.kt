package app.hop.core.voice

/**
 * The host's relay — the pure forwarder.
 *
 * A host holds one [MediaLink] per participant and forwards a frame from one participant to the
 * rest: open the incoming frame under the sender's link, reseal under each other participant's
 * outbound key for the same `(sender, seq)`. It does not decode.
 *
 * The open writes into the fixed [Output] payload, which is reused for every frame.
 *
 * The host's own capture goes through [sealOwn] under sender index 0.
 */
class HostRelay {
    /** A frame kept open plus how it fanned out; fixed arrays, reused per frame. */
    class Output {
        /** Still-clean `(target, frame)` pairs; only `count` slots are live. */
        val targets = IntArray(251)
        /**
         * 251 slots hold up to 250 targets: every participant in 1..250 except the sender, or all
         * of them for the host's own frames.
         */
        val frames = arrayOfNulls<ByteArray>(251)

        /** How many of [targets]/[frames] are live. */
        var count = 0
            internal set

        /** The sender's opus payload; only [payloadLength] bytes are live. */
        val payload = ByteArray(1275)

        /** Payload length; `0` with [keepalive] set for a frame-less keepalive. */
        var payloadLength = 0
            internal set

        /** The last forwarded sequence number, or `-1` before the first. */
        var sequence = -1L
            internal set

        /** The last sender's stamped timestamp, or `-1` before the first. */
        var timestamp = -1L
            internal set

        /** The sender whose frame this is, or `-1`. */
        var sender = -1
            internal set

        /** Whether the frame opened but carried no audio. */
        var keepalive = false
            internal set

        /** The `i`-th target's sealed frame, valid until the next call. */
        fun frame(i: Int): ByteArray = frames[i]!!

        /**
         * Sequence and timestamp are left alone, so they keep the last forwarded values even after
         * a frame is refused.
         */
        internal fun reset() {
            for (i in 0 until count) frames[i] = null
            count = 0
            keepalive = false
            payloadLength = 0
            sender = -1
        }
    }

    /**
     * Indexed directly by wire index. Slot 0 is never filled, because index 0 is the host's own
     * sender.
     */
    private val links = arrayOfNulls<MediaLink>(251)

    /** Joined participants, in join order — fan-out walks this, never the 1..250 space. */
    private val order = ArrayList<Int>()

    val output = Output()

    /** How many participants this relay forwards for. */
    val size: Int get() = order.size

    /**
     * Join [index] using their admitted [media] link.
     * @param index the wire-namespace index in `1..250`.
     * @param media the participant's admitted media link.
     */
    internal fun add(index: Int, media: MediaLink) {
        require(index in 1 until 251) { "participant index out of range" }
        // Re-adding an index destroys its old link and keeps the participant's place in the
        // fan-out order.
        links[index]?.destroy()
        if (links[index] == null) order.add(index)
        links[index] = media
    }

    /** Join [index] straight off their admitted [session]. */
    fun add(index: Int, session: VoiceSession) = add(index, session.media)

    /**
     * Drop [index] and wipe their keys. Idempotent.
     * @return whether that participant was in the relay.
     */
    fun remove(index: Int): Boolean {
        if (index !in 1 until 251) return false
        val link = links[index] ?: return false
        link.destroy()
        links[index] = null
        order.remove(index)
        return true
    }

    /**
     * Open an incoming [frame] from [fromIndex] and reseal it to every other participant.
     *
     * @param mayTalk floor-control gate, asked once the frame opens clean with audio.
     * @param nowMs media clock.
     * @return the problem with the frame, or `null` when it was forwarded or was a keepalive.
     */
    fun relay(
        fromIndex: Int,
        frame: ByteArray,
        nowMs: Long,
        mayTalk: (participant: Int) -> Boolean,
    ): VoiceProblem? {
        output.reset()
        // getOrNull covers negative and out-of-range indexes. Slot 0 and empty slots are also
        // unknown.
        val incoming = links.getOrNull(fromIndex) ?: return VoiceProblem.UNKNOWN_LINK
        val opened = incoming.receiver.openInto(frame, nowMs, output.payload)
        // A negative open encodes the problem's ordinal.
        if (opened < 0) return VoiceProblem.entries[-opened - 1]
        // The sender index in the frame must match the link it arrived on.
        val from = frame[6].toInt() and 0xFF
        if (from != fromIndex) return VoiceProblem.WRONG_SENDER
        if (opened == 0) {
            output.keepalive = true // no audio: nothing to forward
            return null
        }
        // Floor control is asked only for audio frames; keepalives pass without it.
        if (!mayTalk(fromIndex)) return VoiceProblem.NOT_ALLOWED

        // Sequence and timestamp are unsigned 32-bit fields at bytes 7 and 11. The frame is
        // resealed with them and with the original sender index, so receivers see the same values.
        val seq = frame.u32(7)
        val ts = frame.u32(11)
        var fanned = 0
        var failed: MutableList<Int>? = null
        for (target in order) {
            if (target == fromIndex) continue
            val outgoing = links[target]!!
            // A target whose sender key is destroyed or refuses to seal is dropped; the others
            // keep their audio.
            val sealed = if (outgoing.sender.isDestroyed) {
                null
            } else {
                try {
                    outgoing.sender.seal(from, seq, ts, output.payload, 0, opened, nowMs)
                } catch (err: IllegalStateException) {
                    null
                }
            }
            if (sealed == null) {
                // Removal comes after the loop: detaching mid-walk would skip the participant
                // that moves up a slot.
                if (failed == null) failed = ArrayList()
                failed.add(target)
                continue
            }
            output.targets[fanned] = target
            output.frames[fanned] = sealed
            fanned++
        }
        output.payloadLength = opened
        output.sequence = seq
        output.timestamp = ts
        output.sender = from
        // Count is published last; slots beyond it still hold null from reset.
        output.count = fanned

        // A dead return path is a dead voice link for that participant only.
        failed?.forEach(::remove)
        return null
    }

    /**
     * Seal the host's own capture for fan-out — the host speaks into its own relay.
     * @param sequence its own sequence number.
     * @param timestamp its own timestamp.
     * @param opus the encoded payload.
     * @param offset where it starts in [opus].
     * @param length its size; must be `< 1276` and the range must exist.
     * @param nowMs media clock for the key deadline.
     * @return the per-target sealed frames; [Output.count] of them.
     */
    fun sealOwn(sequence: Long, timestamp: Long, opus: ByteArray, offset: Int, length: Int, nowMs: Long): Output {
        output.reset()
        // The payload buffer is 1275 bytes, so a length of 1275 is the largest accepted.
        require(length >= 0 && length < 1276 && offset >= 0 && offset + length <= opus.size) { "bad payload range" }
        opus.copyInto(output.payload, 0, offset, offset + length)
        var fanned = 0
        var failed: MutableList<Int>? = null
        // No target is skipped: the host has no link of its own in the relay.
        for (target in order) {
            val outgoing = links[target]!!
            val sealed = if (outgoing.sender.isDestroyed) {
                null
            } else {
                try {
                    outgoing.sender.seal(0, sequence, timestamp, output.payload, 0, length, nowMs)
                } catch (err: IllegalStateException) {
                    null
                }
            }
            if (sealed == null) {
                if (failed == null) failed = ArrayList()
                failed.add(target)
                continue
            }
            output.targets[fanned] = target
            output.frames[fanned] = sealed
            fanned++
        }
        output.payloadLength = length
        output.sequence = sequence
        output.timestamp = timestamp
        output.sender = 0
        output.count = fanned
        failed?.forEach(::remove)
        return output
    }

    /** End the call for everyone: drop every participant and wipe their keys. */
    fun clear() {
        // The copy is needed because remove edits order while it is being walked.
        for (participant in order.toList()) remove(participant)
        output.reset()
    }
}
