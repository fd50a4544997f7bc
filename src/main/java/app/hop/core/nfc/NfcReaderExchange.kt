package app.hop.core.nfc

import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.RandomSource

/**
 * The reader side of one tap, as a state machine: feed it the responses the
 * adapter receives, send back the commands it asks for.  It never touches a
 * channel directly.
 */
class NfcReaderExchange(
    private val credentials: NfcCredentials,
    private val crypto: CryptoProvider,
    private val random: RandomSource,
) {
    sealed interface Step {
        /** Send this command, then feed the response back. */
        class Send(val command: NfcCommand) : Step

        /** Both codes matched. */
        class Done(val peer: NfcPeer) : Step

        class Failed(val failure: NfcFailure) : Step
    }

    private enum class Phase { NEW, SELECTING, WRITING, READING, CONFIRMING, FINISHED }

    private var phase = Phase.NEW
    private var cardNonce = byteArrayOf()
    private var readerNonce = byteArrayOf()
    private var offer = emptyList<ByteArray>()
    private var written = 0
    private var reading = 0
    private val answer = NfcAssembler()

    /** The first command.  An exchange starts once and is used once. */
    fun start(): NfcCommand {
        // This check runs outside onResponse's catch, so a second start() throws
        // IllegalStateException to the caller.
        check(phase == Phase.NEW) { "one tap per exchange" }
        phase = Phase.SELECTING
        return NfcApdu.select()
    }

    /**
     * The result of matching both codes; set once the card's answer has been
     * checked, null before that.
     */
    var peer: NfcPeer? = null
        private set

    /**
     * Feed the card's response to the last command.  Whatever it contains, a
     * card must not be able to throw this exchange: every malformed, missing
     * or hostile response ends in a [Step.Failed], never an exception.
     */
    fun onResponse(response: ByteArray): Step {
        // Catching Throwable turns any exception from parsing or crypto into a failure, and fail()
        // ends the exchange, so the caller only ever sees a Step.
        return try {
            handle(response)
        } catch (e: Throwable) {
            fail(NfcFailure.PROTOCOL)
        }
    }

    private fun handle(response: ByteArray): Step {
        val sw = NfcApdu.statusOf(response)
        val data = NfcApdu.dataOf(response)

        return when (phase) {
            Phase.SELECTING ->
                if (sw == NfcApdu.SW_OK) hello(data) else fail(statusFailure(sw))

            Phase.WRITING ->
                when {
                    sw != NfcApdu.SW_OK -> fail(statusFailure(sw))
                    data.isNotEmpty() -> fail(NfcFailure.PROTOCOL)
                    else -> nextWrite()
                }

            Phase.READING ->
                if (sw == NfcApdu.SW_OK) chunk(data) else fail(statusFailure(sw))

            Phase.CONFIRMING -> {
                // The answer has already been checked; the confirmation's
                // content does not change the outcome.
                val peer = peer ?: return fail(NfcFailure.PROTOCOL)
                finish(peer)
            }

            // A response before start() or after Done/Failed ends the exchange.
            Phase.NEW, Phase.FINISHED -> fail(NfcFailure.PROTOCOL)
        }
    }

    /**
     * The channel broke.  After the signature has been received, the outcome
     * has already been decided by what matched; losing the last response must
     * not take it back.  Before that, there is no code and nothing to keep.
     */
    fun onTransportError(): Step {
        // Local copy so the nullable property can be smart-cast.
        val peer = peer
        return if (peer != null) finish(peer) else fail(NfcFailure.LOST)
    }

    private fun hello(data: ByteArray): Step {
        val hello = NfcMessages.parseHello(data) ?: return fail(NfcFailure.NOT_FOUND)
        if (hello.version != 1) return fail(NfcFailure.INCOMPATIBLE)
        // A hello advertising fewer than 22 bytes is a protocol fault, not an incompatibility.
        if (hello.maxMessage < 22) return fail(NfcFailure.PROTOCOL)

        cardNonce = hello.nonce
        readerNonce = random.nextBytes(16)
        // The nonce must be exactly 16 bytes; any other length from the source ends the tap.
        if (readerNonce.size != 16) return fail(NfcFailure.PROTOCOL)

        val sig = credentials.sign(
            NfcMessages.readerInput(cardNonce, readerNonce, credentials.codeBytes),
        )

        // The whole offer must fit the card's message limit.
        val message = NfcMessages.offer(readerNonce, credentials.codeBytes, sig)
        if (message.size > hello.maxMessage) return fail(NfcFailure.INCOMPATIBLE)
        offer = NfcChunks.split(message)
        phase = Phase.WRITING
        written = 0
        return writeNext()
    }

    private fun nextWrite(): Step =
        if (written < offer.size) writeNext() else {
            phase = Phase.READING
            reading = 0
            Step.Send(NfcApdu.read(0))
        }

    private fun writeNext(): Step {
        // Post-increment: i is the chunk being sent, and written counts chunks sent. With 3
        // chunks, writes go out for 0, 1 and 2, and the ack of 2 finds written == 3 and moves on
        // to read(0).
        val i = written++
        return Step.Send(NfcApdu.write(i, i == offer.lastIndex, offer[i]))
    }

    private fun chunk(data: ByteArray): Step {
        if (data.size < 2) return fail(NfcFailure.INVALID)
        // The first byte is the chunk flag: 1 marks the last chunk and 0 means more follow. At
        // least one payload byte must come after it.
        val flags = data[0].toInt() and 0xFF
        if (flags !in 0..1) return fail(NfcFailure.INVALID)

        // The flag byte is stripped. Chunks are indexed from 0 in the order requested.
        return when (val r = answer.add(reading, flags == 1, data.copyOfRange(1, data.size))) {
            is NfcAssembler.Result.NeedMore -> {
                reading += 1
                Step.Send(NfcApdu.read(reading))
            }
            is NfcAssembler.Result.Complete -> checkAnswer(r.message)
            is NfcAssembler.Result.Error -> fail(NfcFailure.INVALID)
        }
    }

    private fun checkAnswer(message: ByteArray): Step {
        // The version is checked before the shape: a card that changed the
        // grammar must be reported as what it is, not as garbage.
        if (NfcMessages.versionOf(message) != 1) return fail(NfcFailure.INCOMPATIBLE)
        val answer = NfcMessages.parseAnswer(message) ?: return fail(NfcFailure.INVALID)

        // checkPeer calls this block to report a fault on the local side. That is reported as OWN
        // rather than INVALID.
        var ownFault = false
        val input = NfcMessages.cardInput(
            cardNonce, readerNonce, credentials.codeBytes, answer.codeBytes,
        )
        val peer = NfcMessages.checkPeer(answer.code, answer.signature, input, crypto, credentials.node) {
            ownFault = true
        } ?: return fail(if (ownFault) NfcFailure.OWN else NfcFailure.INVALID)

        // The peer is stored before entering CONFIRMING, so from here a transport error or any
        // confirmation response still ends in Done.
        this.peer = peer
        phase = Phase.CONFIRMING
        return Step.Send(NfcApdu.done())
    }

    /**
     * Any status word not listed here is reported as PROTOCOL.
     */
    private fun statusFailure(sw: Int): NfcFailure = when (sw) {
        NfcApdu.SW_BUSY -> NfcFailure.BUSY
        NfcApdu.SW_BAD_DATA -> NfcFailure.REJECTED
        NfcApdu.SW_VERSION -> NfcFailure.INCOMPATIBLE
        NfcApdu.SW_NOT_FOUND -> NfcFailure.NOT_FOUND
        else -> NfcFailure.PROTOCOL
    }

    private fun finish(p: NfcPeer): Step {
        phase = Phase.FINISHED
        return Step.Done(p)
    }

    /**
     * Both endings set FINISHED, so any later response fails.
     */
    private fun fail(failure: NfcFailure): Step {
        phase = Phase.FINISHED
        return Step.Failed(failure)
    }
}
