package app.hop.core.voice

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.X25519
import app.hop.core.crypto.constantTimeEquals
import app.hop.core.model.RandomSource
import app.hop.core.protocol.Cbor
import app.hop.core.protocol.ProfileCard

/**
 * A join, seen from the person joining.
 */
class ParticipantHandshake(
    private val crypto: CryptoProvider,
    private val identity: IdentityKeys,
    card: ProfileCard,
    /** The host's key as the out-of-band link named it. */
    hostKey: ByteArray,
    roomId: ByteArray,
    private val password: RoomPassword?,
    private val random: RandomSource,
) {
    private val cardBytes = card.encode()
    /**
     * Copies, so later changes to the caller's arrays cannot alter the key compared in onAccept or
     * the room bound into the generator.
     */
    private val host = hostKey.copyOf()
    private val room = roomId.copyOf()

    init {
        require(host.size == 32 && room.size == 16) { "host key must be 32 bytes, room id 16" }
        // The key that signs the transcript must be the card's. A mismatch here
        // is a caller bug, and discovering it at `Finish` would be far too late.
        require(card.signingKey.contentEquals(identity.keyBundle.signingKey)) {
            "the card must be this identity's"
        }
    }

    /**
     * Moves NEW, AWAIT_ACCEPT, AWAIT_VOUCH, AWAIT_WELCOME, DONE in that order, and every failure
     * jumps straight to DONE.
     */
    private var state = State.NEW
    private var join: ByteArray = ByteArray(0)
    private var nonceP = ByteArray(0)
    private var th = ByteArray(0)
    private var channel: ControlChannel? = null
    private var media: MediaLink? = null
    private var sessionId = ByteArray(0)

    /** The opening `Join`, for the link to carry. */
    fun start(): ByteArray {
        check(state == State.NEW) { "start() once" }
        nonceP = random.nextBytes(16)
        join = Cbor.map(
            1 to 1.cbor(),
            2 to 2.cbor(),
            3 to room.cbor(),
            5 to nonceP.cbor(),
            6 to (if (password != null) 1 else 0).cbor(),
        ).encode()
        state = State.AWAIT_ACCEPT
        // A copy: the stored join feeds the transcript hash, so the caller must not be able to
        // change it.
        return join.copyOf()
    }

    fun receive(bytes: ByteArray): JoinStep = try {
        when (state) {
            State.AWAIT_ACCEPT -> onAccept(bytes)
            State.AWAIT_VOUCH -> onVouch(bytes)
            State.AWAIT_WELCOME -> onWelcome(bytes)
            // Before start or after the end the state is left as it is, and the reply reports
            // CLOSED.
            State.NEW, State.DONE -> JoinStep.Failed(JoinFailure.CLOSED, null)
        }
    } catch (e: VoiceFormatException) {
        // Any malformed message ends the join.
        fail(JoinFailure.BAD_MESSAGE)
    }

    private fun fail(failure: JoinFailure, retryAfterMs: Long = 0): JoinStep {
        state = State.DONE
        // Releases the control channel and media keys built so far, if there are any.
        channel?.close(); channel = null; media?.destroy(); media = null
        return JoinStep.Failed(failure, null, retryAfterMs)
    }

    /** A `Refused`, if that is what arrived. */
    private fun refusal(f: Fields): JoinStep? {
        if (f.int(1, 0..255) != 9) return null
        val failure = JoinFailure.fromWire(f.int(2, 0..255))
        val retry = f.longOrNull(3)
        // An absent retry counts as 0, and a value outside 0..MAX_RETRY_MS is clamped, so
        // 7_200_000 becomes 3_600_000.
        return fail(failure, (retry ?: 0L).coerceIn(0L, MAX_RETRY_MS))
    }

    private fun onAccept(bytes: ByteArray): JoinStep {
        val f = JoinWire.decode(bytes, "accept")
        refusal(f)?.let { return it }
        if (f.int(1, 0..255) != 2) return fail(JoinFailure.BAD_MESSAGE)
        if (f.int(2, 0..255) != 2) {
            return fail(JoinFailure.UNSUPPORTED_VERSION)
        }

        val acceptedHostKey = f.bytes(3, 32..32)
        val nonceH = f.bytes(4, 16..16)
        val shareH = f.bytes(5, 32..32)

        // Checked first: a link that delivered someone else's `Accept` has no
        // business getting as far as our password.
        if (!constantTimeEquals(acceptedHostKey, host)) return fail(JoinFailure.WRONG_HOST)

        // A wiped password can no longer be used.
        if (password != null && password.wiped) return fail(JoinFailure.CLOSED)

        // The ephemeral scalar for this join; wiped once the shares are computed.
        val ephemeral = random.nextBytes(32)
        val shareP: ByteArray
        val sharedSecret: ByteArray
        if (password == null) {
            shareP = X25519.publicKey(ephemeral)
            // A share the multiply rejects fails the join.
            val shared = CPace.scalarMultVfy(ephemeral, shareH)
                ?: run {
                    // The scalar is wiped on every exit, including this one.
                    ephemeral.fill(0)
                    return fail(JoinFailure.BAD_SHARE)
                }
            sharedSecret = shared
        } else {
            // 16 + 16 + 16 = 48 bytes, and both nonces tie the generator to this one join.
            val sid = room + nonceH + nonceP
            val passwordBytes = password.bytes()
            val generator = CPace.calculateGenerator(
                passwordBytes, JoinWire.ci(host), sid,
            )
            // The password's bytes are wiped as soon as the generator exists.
            passwordBytes.fill(0)
            shareP = CPace.scalarMult(ephemeral, generator)
            generator.fill(0)
            val shared = CPace.scalarMultVfy(ephemeral, shareH)
                ?: run {
                    ephemeral.fill(0)
                    return fail(JoinFailure.BAD_SHARE)
                }
            // ISK binds both shares through the transcript.
            val transcript = CPace.transcriptIr(shareH, ByteArray(0), shareP, ByteArray(0))
            sharedSecret = CPace.isk(sid, shared, transcript)
            shared.fill(0)
        }
        ephemeral.fill(0)

        // Covers our Join, the host's Accept exactly as received, and our share. The keys below
        // derive from it, so it must come first.
        th = JoinWire.transcriptHash(join, bytes, shareP)
        val keys = JoinWire.keys(th, sharedSecret)
        sharedSecret.fill(0)

        val control = ControlChannel(keys.controlP2h, keys.controlH2p)
        media = MediaLink(keys.mediaP2h, keys.mediaH2p)
        sessionId = keys.sessionId
        keys.wipe()
        // Set here so that any fail() from this point on closes the channel.
        channel = control

        val confirmation = Cbor.map(
            1 to 3.cbor(),
            2 to shareP.cbor(),
            3 to control.seal(ControlMessage.Confirm).cbor(),
        ).encode()

        state = State.AWAIT_VOUCH
        return JoinStep.Send(confirmation)
    }

    private fun onVouch(bytes: ByteArray): JoinStep {
        val f = JoinWire.decode(bytes, "vouch")
        refusal(f)?.let { return it }
        if (f.int(1, 0..255) != 5) {
            return fail(JoinFailure.BAD_MESSAGE)
        }
        val control = channel ?: return fail(JoinFailure.CLOSED)
        val sealed = f.bytes(2, 16..4112)

        // `open` fails identically for a forged tag and for the wrong key — the
        // control key is a function of the CPace secret, so a wrong password is
        // indistinguishable from an active attacker here.
        val finish = try {
            // A control message of any other kind becomes null and fails as BAD_MESSAGE below.
            ControlMessage.decode(control.openBytes(sealed)) as? ControlMessage.HostFinish
        } catch (e: VoiceFormatException) {
            // With a password, a failed open most likely means the wrong one.
            val failure = if (e.problem == VoiceProblem.NOT_AUTHENTIC && password != null) {
                JoinFailure.WRONG_PASSWORD
            } else JoinFailure.WRONG_HOST
            return fail(failure)
        }
        if (finish == null) return fail(JoinFailure.BAD_MESSAGE)

        if (!crypto.verify(host, JoinWire.HOST_SIG + th, finish.signature)) {
            return fail(JoinFailure.WRONG_HOST)
        }

        // Signed only after the host's signature checks out, so a host that fails verification
        // never receives ours.
        val signature = crypto.sign(identity, JoinWire.PARTICIPANT_SIG + th)
        val reply = JoinWire.recordMessage(
            6,
            control.seal(ControlMessage.Finish.padded(cardBytes, signature)),
        )
        state = State.AWAIT_WELCOME
        return JoinStep.Send(reply)
    }

    private fun onWelcome(bytes: ByteArray): JoinStep {
        val f = JoinWire.decode(bytes, "welcome")
        refusal(f)?.let { return it }
        if (f.int(1, 0..255) != 4) return fail(JoinFailure.BAD_MESSAGE)
        val control = channel ?: return fail(JoinFailure.CLOSED)
        val sealed = f.bytes(2, 16..4112)
        // Any open or decode failure at this stage is reported as BAD_MESSAGE, not as a password
        // problem.
        val message = try {
            ControlMessage.decode(control.openBytes(sealed))
        } catch (e: VoiceFormatException) {
            null
        }
        if (message !is ControlMessage.Admit) return fail(JoinFailure.BAD_MESSAGE)

        state = State.DONE
        // media was set together with channel in onAccept, so it is non-null whenever channel is.
        val session = VoiceSession(
            channel = control,
            media = media!!,
            peerKey = host,
            peerCard = null,
            sessionId = sessionId,
            passwordProtected = password != null,
        )
        // Ownership passes to the session, and nothing here may close or destroy them afterwards.
        channel = null; media = null
        return JoinStep.Established(session, null)
    }

    private enum class State { NEW, AWAIT_ACCEPT, AWAIT_VOUCH, AWAIT_WELCOME, DONE }

    private companion object {
        const val MAX_RETRY_MS: Long = 3_600_000L
    }
}
