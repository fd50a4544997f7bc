package app.hop.android.ui.screens

import app.hop.android.nfc.NfcLive

/** Hooks for previews. */
object NfcPreview {
    /** Forces the live NFC state. */
    @Volatile var forced: NfcLive? = null

    /** When true, the sheet opens. */
    @Volatile var openSheet: Boolean = false

    /** When true, the scan starts. */
    @Volatile var startScan: Boolean = false
}
