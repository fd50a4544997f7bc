/*
 * Holds the process-wide gate; @Volatile lets the service thread see a replaced gate.
 */
package app.hop.android.nfc

object NfcCard {

    @Volatile
    var gate: NfcCardGate = NfcCardGate()
        internal set
}
