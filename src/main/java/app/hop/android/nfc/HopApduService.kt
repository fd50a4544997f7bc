/*
 * Android card-emulation service that hands every command APDU and every deactivation to the
 * shared NfcCard gate.
 */
package app.hop.android.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

class HopApduService : HostApduService() {

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray =
        NfcCard.gate.process(commandApdu ?: ByteArray(0))

    override fun onDeactivated(reason: Int) = NfcCard.gate.deactivated()

}
