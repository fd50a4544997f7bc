/*
 * Runs an NFC session that alternates between card emulation and reader mode until stopped.
 * start() launches one loop on scope that waits for credentials, asks the cycle for a role and
 * duration, switches the adapter and card gate to match, and sleeps. onTag runs reader exchanges
 * on the binder thread, sharing current and exchanging with the loop through volatile fields.
 * Results from both sides reach the callbacks through coroutines on scope.
 */
package app.hop.android.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.SystemClock
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.model.SystemRandom
import app.hop.core.nfc.NfcCredentials
import app.hop.core.nfc.NfcFailure
import app.hop.core.nfc.NfcPeer
import app.hop.core.nfc.NfcReaderExchange
import app.hop.core.nfc.NfcTapLimiter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One NFC tap session while the sheet is open: the phone alternates between emulating the HOP
 * card ([NfcCard.gate], served by [HopApduService]) and reading the other phone in reader mode,
 * in the slices [NfcRoleCycle] picks. Callbacks arrive on [scope].
 */
class NfcTap(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val credentials: suspend () -> NfcCredentials?,
    private val onActive: () -> Unit,
    private val onPeer: (NfcPeer) -> Unit,
    private val onFailure: (NfcFailure) -> Unit,
) {
    /**
     * Any exception while getting the adapter leaves it null, and then start() and readerMode() do
     * nothing.
     */
    private val adapter: NfcAdapter? = runCatching { NfcAdapter.getDefaultAdapter(activity) }.getOrNull()
    private val cycle = NfcRoleCycle(canEmulate = NfcSupport.of(activity) == NfcSupport.FULL)
    private val crypto = BouncyCastleCrypto()
    private val limiter = NfcTapLimiter { SystemClock.elapsedRealtime() }
    private var job: Job? = null
    private var reading = false

    @Volatile private var current: NfcCredentials? = null
    @Volatile private var exchanging = false

    fun start() {
        // A second start() while running is ignored; stop() clears job, so a later start()
        // launches afresh.
        if (job != null || adapter == null) return
        job = scope.launch {
            var role: NfcRoleCycle.Role? = null
            var cardActive = false
            while (isActive) {
                val creds = credentials()
                if (creds == null) {
                    delay(1_000)
                    continue
                }
                current = creds
                // busy is true while a reader exchange runs or the card gate reports a session; it
                // is passed to the cycle together with the previous role.
                val phase = cycle.next(role, busy = exchanging || NfcCard.gate.inSession())
                role = phase.role
                when (phase.role) {
                    NfcRoleCycle.Role.CARD -> {
                        readerMode(false)
                        // The gate stays open across slices; a finished exchange wiped its
                        // credentials, which renew() puts back.
                        if (!NfcCard.gate.keepAlive()) NfcCard.gate.arm(creds, ::cardPeer)
                        else NfcCard.gate.renew(creds)
                    }
                    NfcRoleCycle.Role.READER -> readerMode(true)
                }
                val inSession = NfcCard.gate.inSession()
                // onActive fires only on the change from no session to session, not on every
                // slice.
                if (inSession && !cardActive) onActive()
                cardActive = inSession
                delay(phase.millis)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        readerMode(false)
        NfcCard.gate.disarm()
        current = null
    }

    /** The card side finished: called on the HCE service's thread. */
    private fun cardPeer(peer: NfcPeer) {
        scope.launch { onPeer(peer) }
    }

    private fun readerMode(on: Boolean) {
        val a = adapter ?: return
        // reading mirrors the last requested mode, so repeated calls with the same value skip the
        // adapter. It is set even if the adapter call then fails.
        if (on == reading) return
        reading = on
        runCatching {
            if (on) {
                a.enableReaderMode(
                    activity, ::onTag,
                    NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    null,
                )
            } else {
                a.disableReaderMode(activity)
            }
        }
    }

    /** Reader side: runs on the adapter's binder thread for the whole exchange. */
    private fun onTag(tag: Tag) {
        val creds = current ?: return
        val iso = IsoDep.get(tag) ?: return
        // The limiter is shared with the loop's thread, so tryStart and finished both run under
        // its lock; a refused tap returns before connecting.
        if (!synchronized(limiter) { limiter.tryStart() }) return
        exchanging = true
        try {
            scope.launch { onActive() }
            iso.connect()
            val step = NfcReaderLoop.run(NfcReaderExchange(creds, crypto, SystemRandom), iso::transceive)
            // A Send step left over after the loop is reported as a protocol failure.
            when (step) {
                is NfcReaderExchange.Step.Done -> scope.launch { onPeer(step.peer) }
                is NfcReaderExchange.Step.Failed -> scope.launch { onFailure(step.failure) }
                is NfcReaderExchange.Step.Send -> scope.launch { onFailure(NfcFailure.PROTOCOL) }
            }
        } catch (e: IOException) {
            // Only IOException becomes LOST. Other exceptions leave onTag, though the finally
            // block still closes the tag and releases the limiter.
            scope.launch { onFailure(NfcFailure.LOST) }
        } finally {
            runCatching { iso.close() }
            synchronized(limiter) { limiter.finished() }
            exchanging = false
        }
    }
}
