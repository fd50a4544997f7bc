package app.hop.android.nfc

import app.hop.core.nfc.NfcReaderExchange

import java.io.IOException

/**
 * Drives an [NfcReaderExchange] over [run]'s `transceive` until the exchange finishes,
 * the deadline passes, a transport error occurs or [MAX_APDUS] commands were sent.
 *
 * [deadlineMs] is the total budget; it is checked before each frame, so a transceive
 * already in progress is not interrupted.
 */
internal object NfcReaderLoop {

    fun run(
        exchange: NfcReaderExchange,
        transceive: (ByteArray) -> ByteArray,
        deadlineMs: Long = 5_000,
        clock: () -> Long = System::currentTimeMillis,
    ): NfcReaderExchange.Step {
        // Example: with clock 1,000 and the default 5,000, a new frame is sent only while the
        // clock reads at most 6,000.
        val expires = clock() + deadlineMs
        var command = exchange.start()
        repeat(MAX_APDUS) {

            // A transceive that starts just before the deadline can run past it by its own
            // duration.
            if (clock() > expires) return exchange.onTransportError()

            val response = try {
                transceive(command.encode())

            } catch (e: IOException) {

                return exchange.onTransportError()

            } catch (e: RuntimeException) {
                return exchange.onTransportError()
            }
            when (val step = exchange.onResponse(response)) {
                is NfcReaderExchange.Step.Send -> command = step.command
                else -> return step
            }
        }
        // Using up MAX_APDUS without a final step counts as a transport failure.
        return exchange.onTransportError()
    }

    /** Upper bound on commands sent in one exchange. */
    const val MAX_APDUS = 64
}
