/*
 * Turns each NfcFailure into a translated message for the user. The when has no else branch, so a
 * new NfcFailure case needs a text here before the code compiles.
 */
package app.hop.android.nfc

import app.hop.android.i18n.tr
import app.hop.core.nfc.NfcFailure

/** Tekst dla użytkownika dla danego [NfcFailure]. */
fun nfcFailureText(f: NfcFailure): String = when (f) {
    NfcFailure.LOST ->
        tr("Telefony rozsunęły się za szybko. Przytrzymaj je razem 1–2 sekundy.")

    NfcFailure.NOT_FOUND ->
        tr("Drugi telefon nie odpowiada jak HOP. Otwórz na nim HOP → Ty → Dodaj lub zweryfikuj.")

    NfcFailure.BUSY ->
        tr("Drugi telefon jest jeszcze zajęty. Spróbuj za chwilę.")

    // INCOMPATIBLE, REJECTED and PROTOCOL all offer the QR code as a fallback.
    NfcFailure.INCOMPATIBLE ->
        tr("Drugi telefon ma inną wersję HOP. Zaktualizujcie aplikację albo użyjcie kodu QR.")

    NfcFailure.REJECTED ->
        tr("Drugi telefon nie przyjął Twojego kodu. Spróbuj jeszcze raz albo użyjcie kodu QR.")

    NfcFailure.INVALID ->
        tr("Kod z drugiego telefonu nie przeszedł weryfikacji. Kontakt nie został dodany.")

    // OWN means the code came from this user's own phone.
    NfcFailure.OWN ->
        tr("To Twój własny kod. Przyłóż telefon osoby obok.")

    NfcFailure.PROTOCOL ->
        tr("Coś poszło nie tak. Spróbuj jeszcze raz albo użyjcie kodu QR.")
}
