package app.hop.android.nfc

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter

/** Poziom obsługi NFC: brak, tylko czytnik albo pełna (czytnik i emulacja karty HCE). */
enum class NfcSupport {
    NONE, READER_ONLY, FULL;

    companion object {
        /** Brak adaptera (lub błąd przy jego pobraniu) daje [NONE]; z HCE [FULL], inaczej [READER_ONLY]. */
        fun of(context: Context): NfcSupport {
            val adapter = try {
                NfcAdapter.getDefaultAdapter(context)
            } catch (_: Throwable) {
                null
            } ?: return NONE
            // An adapter without host card emulation can still read, so it gives READER_ONLY.
            return if (context.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
            ) FULL else READER_ONLY
        }

        /** Czy NFC jest teraz włączone; błąd przy sprawdzaniu daje false. */
        fun enabled(context: Context): Boolean = try {
            // The adapter is fetched again on each call, so the result follows the user turning
            // NFC on or off.
            val adapter = NfcAdapter.getDefaultAdapter(context)
            adapter != null && adapter.isEnabled
        } catch (_: Throwable) {
            false
        }
    }
}
