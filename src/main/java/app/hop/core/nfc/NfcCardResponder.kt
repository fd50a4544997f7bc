package app.hop.core.nfc

import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.RandomSource

/**
 * The **card** side of the NFC certificate exchange. It is core (no Android)
 * and driven by injected APDUs and an injected clock, so the whole protocol —
 * SELECT handling, the nonces, offer/answer assembly, the DONE handshake rule
 * and the security limits — is deterministic and testable without hardware.
 *
 * A session starts when this card is selected: it hands out a fresh random
 * card nonce, reassembles the reader's offer, verifies it, and serves a signed
 * answer in chunks. Only after every chunk of the answer has been read does
 * DONE report the verified peer; the credentials are then wiped. Throttling
 * and the post-exchange cool-down bound abuse and re-connection.
 */
internal class NfcCardResponder(
    private val crypto: CryptoProvider,
    private val random: RandomSource,
    private val clock: () -> Long,
) {
    private var credentials: NfcCredentials? = null
    private var onExchange: ((NfcPeer) -> Unit)? = null
    private var armedUntil: Long = 0

    /** Cool-down after a completed exchange. */
    private var cooldownUntil: Long = 0
    private val selects = ArrayDeque<Long>()
    private val exchanges = ArrayDeque<Long>()

    private var session: Session? = null

    /**
     * Opens the routing gate for [credentials], valid for [ARM_TTL_MS].
     */
    fun arm(credentials: NfcCredentials, onExchange: (NfcPeer) -> Unit) {
        this.credentials = credentials
        this.onExchange = onExchange
        armedUntil = clock() + ARM_TTL_MS
    }

    /**
     * Slides the gate's timeout. A no-op unless armed.
     *
     * @return `true` when refreshed
     */
    fun keepAlive(): Boolean {
        val now = clock()
        if (!isArmed(now)) return false
        armedUntil = now + ARM_TTL_MS
        return true
    }

    /**
     * Replaces the payload a future exchange signs **without** touching the gate;
     * a no-op once disarmed.
     */
    fun renew(credentials: NfcCredentials) {
        // Checks onExchange, not isArmed, so credentials are still replaced after the TTL lapses,
        // until disarm().
        if (onExchange != null) this.credentials = credentials
    }

    /** Closes the routing gate and wipes the credentials and any session. */
    fun disarm() {
        armedUntil = 0
        credentials = null
        onExchange = null
        session = null
    }

    /**
     * At now == armedUntil the gate counts as closed.
     */
    fun isArmed(now: Long = clock()): Boolean = onExchange != null && now < armedUntil

    /**
     * `true` while a session exists and has seen a command within
     * [SESSION_IDLE_MS].
     */
    fun inSession(now: Long = clock()): Boolean {
        val s = session ?: return false
        // Same boundary as handle(): exactly SESSION_IDLE_MS since the last command still counts.
        return now - s.lastAt <= SESSION_IDLE_MS
    }

    /**
     * `true` once the gate is open but no credentials are set: the card does
     * not answer a selection then.
     */
    val needsCredentials: Boolean
        get() = onExchange != null && credentials == null

    /** Signals the reader dropped the connection; tears the session down. */
    fun deactivated() {
        session = null
    }

    /** Processes one incoming APDU and returns the response to send. */
    fun process(apdu: ByteArray): ByteArray = try {
        // Any exception, including a failed require, drops the session and answers 6A80 instead of
        // propagating.
        handle(apdu)
    } catch (_: Throwable) {
        session = null
        NfcApdu.status(NfcApdu.SW_BAD_DATA)
    }

    // -- Dispatch -------------------------------------------------------------

    private fun handle(apdu: ByteArray): ByteArray {
        val now = clock()
        // Not armed answers as if the AID were absent.
        if (!isArmed(now)) {
            session = null
            return NfcApdu.status(NfcApdu.SW_NOT_FOUND)
        }
        // A malformed APDU is rejected without ending the session.
        val cmd = NfcCommand.parse(apdu) ?: return NfcApdu.status(NfcApdu.SW_WRONG_LENGTH)

        if (cmd.cla == NfcApdu.CLA_ISO && cmd.ins == NfcApdu.INS_SELECT) {
            return select(cmd, now)
        }
        when {
            cmd.cla == NfcApdu.CLA_HOP -> Unit
            // The ISO class supports only SELECT.
            cmd.cla == NfcApdu.CLA_ISO -> return NfcApdu.status(NfcApdu.SW_INS_UNKNOWN)
            else -> return NfcApdu.status(NfcApdu.SW_CLA_UNKNOWN)
        }

        val s = session
        // Idle expiry is checked lazily here; lastAt advances only for commands that pass this
        // check.
        if (s == null || now - s.lastAt > SESSION_IDLE_MS) {
            session = null
            return NfcApdu.status(NfcApdu.SW_NOT_ALLOWED)
        }
        s.lastAt = now
        return when (cmd.ins) {
            NfcApdu.INS_WRITE -> write(s, cmd)
            NfcApdu.INS_READ -> read(s, cmd)
            NfcApdu.INS_DONE -> done(s, cmd, now)
            else -> NfcApdu.status(NfcApdu.SW_INS_UNKNOWN)
        }
    }

    // -- SELECT ---------------------------------------------------------------

    private fun select(cmd: NfcCommand, now: Long): ByteArray {
        // Cleared before validation, so even a rejected SELECT ends the prior session.
        session = null // a fresh selection supersedes any prior session
        if (cmd.p1 != 0x04 || (cmd.p2 != 0x00 && cmd.p2 != 0x0C) ||
            !cmd.data.contentEquals(NfcApdu.AID)
        ) {
            return NfcApdu.status(NfcApdu.SW_NOT_FOUND)
        }
        prune(selects, now)
        prune(exchanges, now)
        // Only successful selections are recorded, so rejected ones do not consume the
        // 30-per-minute budget.
        if (credentials == null || now < cooldownUntil ||
            selects.size >= MAX_SELECTS_PER_MINUTE ||
            exchanges.size >= MAX_EXCHANGES_PER_MINUTE
        ) {
            return NfcApdu.status(NfcApdu.SW_BUSY)
        }
        selects.addLast(now)
        val nonce = random.nextBytes(16)
        // A short nonce throws into process(), which answers 6A80.
        require(nonce.size == 16)
        session = Session(cardNonce = nonce, lastAt = now)
        return NfcApdu.ok(NfcMessages.hello(nonce))
    }

    // -- WRITE ----------------------------------------------------------------

    private fun write(s: Session, cmd: NfcCommand): ByteArray {
        if (s.answer != null) return end(NfcApdu.SW_NOT_ALLOWED) // offer already arrived
        // P2 may only be 0 or 1; bit 0 is the last-chunk flag.
        if (cmd.p2 != 0 && cmd.p2 != 1) return end(NfcApdu.SW_WRONG_P1P2)
        val last = cmd.p2 and NfcApdu.FLAG_LAST != 0
        return when (val result = s.offer.add(seq = cmd.p1, last = last, chunk = cmd.data)) {
            NfcAssembler.Result.NeedMore -> NfcApdu.ok()
            is NfcAssembler.Result.Error -> end(result.sw)
            is NfcAssembler.Result.Complete -> answer(s, result.message)
        }
    }

    /** Verifies the peer's offer and prepares the signed answer. */
    private fun answer(s: Session, message: ByteArray): ByteArray {
        // Credentials can be wiped by a DONE between arming and this offer.
        val c = credentials ?: return end(NfcApdu.SW_BUSY)
        // Checked before parsing, so a version mismatch reports SW_VERSION, not SW_BAD_DATA.
        if (NfcMessages.versionOf(message) != 1) {
            return end(NfcApdu.SW_VERSION)
        }
        val parsedOffer =
            NfcMessages.parseOffer(message) ?: return end(NfcApdu.SW_BAD_DATA)
        val readerInput = NfcMessages.readerInput(
            s.cardNonce,
            parsedOffer.nonce,
            parsedOffer.codeBytes,
        )
        val peer = NfcMessages.checkPeer(
            parsedOffer.code,
            parsedOffer.signature,
            readerInput,
            crypto,
            c.node,
        ) ?: return end(NfcApdu.SW_BAD_DATA)

        // The card's signature also covers its own code bytes, unlike readerInput.
        val cardInput = NfcMessages.cardInput(
            s.cardNonce,
            parsedOffer.nonce,
            parsedOffer.codeBytes,
            c.codeBytes,
        )
        val signature = c.sign(cardInput)
        s.readerNonce = parsedOffer.nonce
        // split() throws on an empty or over-cap answer, which process() turns into 6A80.
        s.answer = NfcChunks.split(NfcMessages.answer(c.codeBytes, signature))
        s.peer = peer
        return NfcApdu.ok()
    }

    // -- READ (answer chunks; every one must be fetched before DONE is honored) --

    private fun read(s: Session, cmd: NfcCommand): ByteArray {
        val answer = s.answer ?: return end(NfcApdu.SW_NOT_ALLOWED)
        // Chunks may be read in any order and repeatedly.
        if (cmd.p2 != 0x00 || cmd.p1 !in answer.indices || cmd.dataSize != 0) {
            return end(NfcApdu.SW_WRONG_P1P2)
        }
        // A set, so rereading an index does not count twice.
        s.served += cmd.p1
        val last = cmd.p1 == answer.lastIndex
        return NfcApdu.ok(byteArrayOf(if (last) 0x01 else 0x00) + answer[cmd.p1])
    }

    // -- DONE -----------------------------------------------------------------

    private fun done(s: Session, cmd: NfcCommand, now: Long): ByteArray {
        val answer = s.answer
        val peer = s.peer
        // served holds only valid indices, so equal sizes mean every chunk was read at least once.
        if (answer == null || peer == null || s.served.size != answer.size ||
            cmd.p1 != 0x00 || cmd.p2 != 0x00
        ) {
            return end(NfcApdu.SW_NOT_ALLOWED)
        }
        // Session, cool-down and exchange count are settled before the callback runs, so a
        // callback failure cannot undo them.
        session = null
        cooldownUntil = now + COOLDOWN_MS
        exchanges.addLast(now)
        // One contact signs one payload: the credentials are wiped, so a further
        // exchange needs fresh ones via renew().
        credentials = null
        // onExchange stays set, so the gate remains open for a renewed payload; callback
        // exceptions are swallowed and DONE still returns 9000.
        onExchange?.let { deliver(it, peer) }
        return NfcApdu.ok()
    }

    private fun deliver(callback: (NfcPeer) -> Unit, peer: NfcPeer) {
        runCatching { callback(peer) }
    }

    // -- Helpers --------------------------------------------------------------

    /** Tears down the session and emits the status word. */
    private fun end(sw: Int): ByteArray {
        session = null
        return NfcApdu.status(sw)
    }

    private fun prune(q: ArrayDeque<Long>, now: Long) {
        // Timestamps are appended in order, so pruning stops at the first in-window head; entries
        // after now are dropped if the clock steps back.
        while (q.isNotEmpty() && (now - q.first() >= MINUTE_MS || q.first() > now)) {
            q.removeFirst()
        }
    }

    /** An open card session. */
    private class Session(val cardNonce: ByteArray, var lastAt: Long) {
        var readerNonce: ByteArray? = null
        val offer = NfcAssembler()
        var answer: List<ByteArray>? = null
        val served = HashSet<Int>()
        var peer: NfcPeer? = null
    }

    companion object {
        const val ARM_TTL_MS = 60_000L
        const val SESSION_IDLE_MS = 3_000L
        const val COOLDOWN_MS = 2_000L
        const val MAX_SELECTS_PER_MINUTE = 30
        const val MAX_EXCHANGES_PER_MINUTE = 6
        private const val MINUTE_MS = 60_000L
    }
}
