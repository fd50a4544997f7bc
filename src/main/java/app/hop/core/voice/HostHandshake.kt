package app.hop.core.voice

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.X25519
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.Clock
import app.hop.core.model.RandomSource
import app.hop.core.protocol.Cbor
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.ProtocolException

/**
 * The **host** side of the CPace join, as a pure state machine.
 *
 * Feed it every inbound join message with [receive]; it answers with the reply, the opened voice
 * session, or a refusal. It holds the join secret, authenticates the client against the
 * password, keeps the password guess-limit, checks the room id and mode, and signs the
 * transcript with the host's identity — all of it pure bytes-in-bytes-out logic, so the whole
 * handshake runs here without a socket.
 *
 * One instance admits one joiner; a host serving several at once keeps one of these per
 * joiner. The [admit] hook lets the caller refuse a joiner whose key is already proven, for
 * example by its block rules.
 *
 * @param crypto the primitives to sign and verify with.
 * @param identity this device's identity; signs the transcript so the joiner knows who answered.
 * @param roomId the room this host serves; 16 bytes.
 * @param password the room password for a `PASSWORD`-mode room, or `null` for open mode. A
 *   password room needs a [limiter].
 * @param limiter the guess counter for a password room; ignored for open.
 * @param random source of the host nonce and the join secret.
 * @param clock time source for the guess limiter.
 * @param source the caller's address fragment for the guess-rate key — stable for one peer.
 */
class HostHandshake(
    private val crypto: CryptoProvider,
    private val identity: IdentityKeys,
    roomId: ByteArray,
    private val password: RoomPassword?,
    private val limiter: JoinGuessLimiter?,
    private val random: RandomSource,
    private val clock: Clock,
    private val source: String,
    /** Optional block/mute gate, applied once the joiner's key is proven. */
    private val admit: ((participant: ByteArray) -> JoinFailure?)? = null,
) {
    /**
     * The copy keeps later changes to the caller's array from moving the room this host serves.
     */
    private val room = roomId.copyOf().also { require(it.size == 16) { "room id must be 16 bytes" } }
    private var state = State.AWAIT_JOIN

    /** The joiner's signing key, available once [receive] has returned [JoinStep.Established]. */
    val participant: ByteArray? get() = participantKey.takeIf { it.isNotEmpty() }?.copyOf()

    private var join = ByteArray(0)
    private var accept = ByteArray(0)
    private var participantKey = ByteArray(0)
    private var secret = ByteArray(0) // x25519 secret (open) or CPace generator scalar b (password)
    private var shareH = ByteArray(0) // our x25519 share Y (open) or CPace share (password)
    private var sid = ByteArray(0) // the CPace session id (room_id ‖ nonce_h ‖ nonce_p), else empty
    private var th = ByteArray(0)
    private var channel: ControlChannel? = null
    private var media: MediaLink? = null
    private var sessionId = ByteArray(0)

    private enum class State { AWAIT_JOIN, AWAIT_PROVE, AWAIT_IDENTIFY, DONE }

    init {
        // Every later `limiter!!` in a password room relies on this check.
        require(password == null || limiter != null) { "a password room needs a JoinGuessLimiter" }
    }

    /**
     * Handle one inbound join message and return the reply to send (or the outcome). A
     * malformed message at any step fails the join.
     *
     * @param bytes one framed join message received from the joiner (or over the live channel).
     */
    fun receive(bytes: ByteArray): JoinStep {
        return try {
            when (state) {
                State.AWAIT_JOIN -> onJoin(bytes)
                State.AWAIT_PROVE -> onProve(bytes)
                State.AWAIT_IDENTIFY -> onIdentify(bytes)
                // Once finished, by success or failure, every later message is refused without a
                // reply to send.
                State.DONE -> JoinStep.Failed(JoinFailure.CLOSED, null)
            }
        } catch (_: VoiceFormatException) {
            fail(JoinFailure.BAD_MESSAGE)
        }
    }

    /**
     * Fail wipes the join secret and tears down any keys already derived, and moves to DONE.
     */
    private fun fail(reason: JoinFailure, retryAfterMs: Long = 0L, tell: Boolean = true): JoinStep {
        state = State.DONE
        secret.fill(0)
        channel?.close()
        channel = null
        media?.destroy()
        media = null
        return JoinStep.Failed(
            reason,
            bytes = if (tell) JoinWire.refuse(reason, retryAfterMs) else null,
            retryAfterMs = retryAfterMs,
        )
    }

    private fun onJoin(frame: ByteArray): JoinStep {
        val m = JoinWire.decode(frame, "join")
        // Field 1 is the message type (1 = join) and field 2 the protocol version.
        if (m.int(1, 0..255) != 1) return fail(JoinFailure.BAD_MESSAGE)
        if (m.int(2, 0..255) != 2) return fail(JoinFailure.UNSUPPORTED_VERSION)
        val roomId = m.bytes(3, 16..16)
        val clientNonce = m.bytes(5, 16..16)
        val authMode = m.int(6, 0..255)
        if (!roomId.contentEquals(room)) return fail(JoinFailure.UNKNOWN_ROOM)
        if (authMode != if (password != null) 1 else 0) {
            return fail(JoinFailure.MODE_MISMATCH)
        }
        if (password != null) {
            // A wiped password is refused before the limiter is asked, so no guess is counted
            // against this source.
            if (password.wiped) return fail(JoinFailure.WRONG_PASSWORD) // the room has gone; nothing to guess
            // This only reads the lockout. The attempt is counted in onProve, once the joiner has
            // committed to a share.
            val wait = limiter!!.lockedFor(source, clock.nowMillis())
            if (wait > 0) return fail(JoinFailure.LOCKED, retryAfterMs = wait)
        }
        // The exact join bytes are kept for the transcript hash, so a changed field gives
        // different keys.
        join = frame.copyOf()
        val hostNonce = random.nextBytes(16)
        secret = random.nextBytes(32)
        shareH = if (password == null) {
            X25519.publicKey(secret) // OPEN: the ephemeral public key itself
        } else {
            // The session id is 48 bytes: a 16-byte room id and two 16-byte nonces. Both sides
            // must build it in the same order.
            sid = room + hostNonce + clientNonce
            val pwBytes = password.bytes()
            val gen = CPace.calculateGenerator(pwBytes, JoinWire.ci(identity.keyBundle.signingKey), sid)
            pwBytes.fill(0)
            CPace.scalarMult(secret, gen).also { gen.fill(0) }
        }
        accept = Cbor.map(
            1 to 2.cbor(),
            2 to 2.cbor(),
            3 to identity.keyBundle.signingKey.cbor(),
            4 to hostNonce.cbor(),
            5 to shareH.cbor(),
        ).encode()
        state = State.AWAIT_PROVE
        return JoinStep.Send(accept)
    }

    private fun onProve(frame: ByteArray): JoinStep {
        val m = JoinWire.decode(frame, "prove")
        if (m.int(1, 0..255) != 3) return fail(JoinFailure.BAD_MESSAGE)
        val shareP = m.bytes(2, 32..32)
        val confirm = m.bytes(3, 16..4112)
        if (password != null && password.wiped) return fail(JoinFailure.WRONG_PASSWORD) // the room has gone mid-join
        // A share that scalarMultVfy rejects ends the join as BAD_SHARE.
        var dh = CPace.scalarMultVfy(secret, shareP) ?: return fail(JoinFailure.BAD_SHARE)
        if (password != null) {
            // Both associated-data fields are left empty.
            val transcriptIr = CPace.transcriptIr(shareH, ByteArray(0), shareP, ByteArray(0))
            val isk = CPace.isk(sid, dh, transcriptIr)
            dh.fill(0)
            dh = isk
        }
        secret.fill(0) // the join secret is single-use
        val now = clock.nowMillis()
        if (password != null) {
            // The attempt is counted before the confirm is checked, so a wrong guess is metered
            // even if the joiner then drops the join.
            val wait = limiter!!.tryAttempt(source, now)
            if (wait > 0) {
                // Fail does not know about dh, so it is wiped here.
                dh.fill(0)
                return fail(JoinFailure.LOCKED, retryAfterMs = wait)
            }
        }
        // The hash binds the join, the accept and the joiner's share into every derived key and
        // into both signatures.
        th = JoinWire.transcriptHash(join, accept, shareP)
        val keys = JoinWire.keys(th, dh)
        dh.fill(0)
        channel = ControlChannel(keys.controlH2p, keys.controlP2h)
        media = MediaLink(keys.mediaH2p, keys.mediaP2h)
        sessionId = keys.sessionId
        keys.wipe()

        val confirmed: ControlMessage.Confirm? =
            try {
                ControlMessage.decode(channel!!.openBytes(confirm)) as? ControlMessage.Confirm
            } catch (err: VoiceFormatException) {
                // In a password room, NOT_AUTHENTIC means the confirm did not open under keys
                // derived from the password, which is a wrong guess. The limiter returns the delay
                // to report.
                if (err.problem == VoiceProblem.NOT_AUTHENTIC) {
                    // A CPace prove that fails its confirm is a wrong guess — meter it.
                    return if (password != null) {
                        fail(JoinFailure.WRONG_PASSWORD, retryAfterMs = limiter!!.failed(source, now))
                    } else {
                        fail(JoinFailure.BAD_MESSAGE)
                    }
                }
                null
            }
        // Every path that gets past the catch clears the guess record here, before the content of
        // the confirm is checked.
        if (password != null) limiter!!.succeeded(source, now)
        if (confirmed == null) return fail(JoinFailure.BAD_MESSAGE)
        // The HOST_SIG prefix keeps this signature from being valid as a participant signature
        // over the same hash.
        val host = crypto.sign(identity, JoinWire.HOST_SIG + th)
        state = State.AWAIT_IDENTIFY
        return JoinStep.Send(JoinWire.recordMessage(5, channel!!.seal(ControlMessage.HostFinish(host))))
    }

    private fun onIdentify(frame: ByteArray): JoinStep {
        val m = JoinWire.decode(frame, "identify")
        if (m.int(1, 0..255) != 6) return fail(JoinFailure.BAD_MESSAGE)
        val sealed = m.bytes(2, 16..4112)
        val chan = channel ?: return fail(JoinFailure.CLOSED)
        if (password != null && password.wiped) return fail(JoinFailure.WRONG_PASSWORD)
        val finish: ControlMessage.Finish? =
            try {
                ControlMessage.decode(chan.openBytes(sealed)) as? ControlMessage.Finish
            } catch (err: VoiceFormatException) {
                null
            }
        if (finish == null) return fail(JoinFailure.BAD_MESSAGE)
        val card: ProfileCard? = try {
            ProfileCard.decode(finish.card)
        } catch (err: ProtocolException) {
            null
        }
        if (card == null) return fail(JoinFailure.BAD_SIGNATURE)
        val signingKey = card.signingKey
        // The card must carry a 32-byte key and pass its own profile check. The key must also have
        // signed this transcript under PARTICIPANT_SIG, which ties the identity to this join.
        val ok = signingKey.size == 32 &&
            crypto.verifyProfile(card) &&
            crypto.verify(signingKey, JoinWire.PARTICIPANT_SIG + th, finish.signature)
        if (!ok) return fail(JoinFailure.BAD_SIGNATURE)
        if (signingKey.contentEquals(identity.keyBundle.signingKey)) return fail(JoinFailure.REFUSED) // not ourselves
        // The hook gets a copy, so it cannot change the key that is stored next.
        admit?.invoke(signingKey.copyOf())?.let { return fail(it) }
        participantKey = signingKey
        val admitBytes = JoinWire.recordMessage(4, chan.seal(ControlMessage.Admit))
        state = State.DONE
        val opened = VoiceSession(chan, media!!, participantKey, card, sessionId, password != null)
        // The session now owns the channel and media link; this instance keeps no reference to
        // them.
        channel = null
        media = null
        return JoinStep.Established(opened, admitBytes)
    }
}
