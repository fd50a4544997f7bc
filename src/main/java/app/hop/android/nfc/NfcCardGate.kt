/*
 * Wraps one NfcCardResponder so that calls from the UI (arm, renew, keep alive, disarm, state
 * queries) and from the card-emulation service (commands, deactivation) never run at the same
 * time. Every method is @Synchronized on the gate instance, so a command waits for any other gate
 * call to finish before the responder sees it.
 */
package app.hop.android.nfc

import android.os.SystemClock

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.RandomSource
import app.hop.core.model.SystemRandom
import app.hop.core.nfc.NfcCardResponder
import app.hop.core.nfc.NfcCredentials
import app.hop.core.nfc.NfcPeer

class NfcCardGate(
    crypto: CryptoProvider = BouncyCastleCrypto(),
    random: RandomSource = SystemRandom,
    clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val responder = NfcCardResponder(crypto, random, clock)

    @Synchronized
    fun arm(credentials: NfcCredentials, onExchange: (NfcPeer) -> Unit) =
        responder.arm(credentials, onExchange)

    @Synchronized
    fun keepAlive(): Boolean = responder.keepAlive()

    @Synchronized
    fun renew(credentials: NfcCredentials) = responder.renew(credentials)

    @Synchronized
    fun disarm() = responder.disarm()

    @Synchronized
    fun isArmed(): Boolean = responder.isArmed()

    @Synchronized
    fun inSession(): Boolean = responder.inSession()

    // Unlike the other queries, this reads a property of the responder rather than calling a
    // method.
    @Synchronized
    fun needsCredentials(): Boolean = responder.needsCredentials

    @Synchronized
    fun process(apdu: ByteArray): ByteArray = responder.process(apdu)

    @Synchronized
    fun deactivated() = responder.deactivated()
}
