/*
 * Turns a ContactCode check result into the translated sentence shown when a scanned code is not
 * added.
 */
package app.hop.android.ui.screens

import app.hop.android.i18n.tr
import app.hop.core.crypto.ContactCode

fun codeProblem(r: ContactCode.Result): String = when (r) {
    is ContactCode.Result.Ok, ContactCode.Result.NotHop -> tr("To nie jest kod HOP.")
    // Only a malformed code asks the user to try again.
    ContactCode.Result.Malformed -> tr("Kod jest niepełny. Spróbuj jeszcze raz.")
    ContactCode.Result.BadSignature -> tr("Podpis kodu się nie zgadza. Kontakt nie został dodany.")
}
