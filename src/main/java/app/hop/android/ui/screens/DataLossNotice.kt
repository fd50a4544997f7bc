/*
 * Two composables show one-time notice sheets. Each draws nothing when there is nothing to report,
 * which is DataLoss.NONE or an empty name list. Otherwise it builds a HopSheet holding a title,
 * body text and a full-width button. All text goes through tr. Neither composable keeps any state
 * of its own, so the caller decides when to stop showing the notice.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.DataLoss
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

// Sheet explaining that saved conversations could not be read, or that a new identity
// had to be created; the text depends on which [DataLoss] occurred.
@Composable
fun DataLossNotice(loss: DataLoss, onDismiss: () -> Unit) {
    // Nothing was lost; show nothing.
    if (loss == DataLoss.NONE) return
    // The same onDismiss handles both closing the sheet and pressing the button, so either one
    // lets the caller hide the notice.
    HopSheet(onDismiss) {
        // Any value other than NONE and IDENTITY gets the conversation-loss wording, including any
        // DataLoss value added later.
        Text(
            if (loss == DataLoss.IDENTITY) tr("HOP zaczął od nowa na tym telefonie")
            else tr("Nie udało się odczytać zapisanych rozmów"),
            style = Hop.t.title, color = Hop.c.inkPrimary,
        )
        // There is a fixed 8.dp gap between the title and the body, and a larger Space.s16 gap
        // before the button.
        Spacer(Modifier.height(8.dp))
        Text(
            if (loss == DataLoss.IDENTITY)
                tr("Klucz, którym ten telefon chronił Twoją tożsamość HOP, zniknął (np. po przeniesieniu danych na nowy telefon). Utworzyliśmy nową tożsamość. Poprzednich rozmów i kontaktów nie da się odczytać — spotkaj się ze znajomymi i zeskanujcie swoje kody jeszcze raz.")
            else
                tr("Klucz, którym ten telefon chronił rozmowy, zniknął. Zaczynasz z pustą listą rozmów i kontaktów; Twoja tożsamość HOP została zachowana."),
            style = Hop.t.body, color = Hop.c.inkSecondary,
        )
        Spacer(Modifier.height(Space.s16))
        PrimaryButton(tr("Rozumiem"), onDismiss, Modifier.fillMaxWidth())
    }
}

// Sheet listing contacts (at most 20 names shown) that are no longer marked as verified
// and should scan codes again.
@Composable
fun ReverifyNotice(names: List<String>, onDismiss: () -> Unit) {
    // An empty list draws no sheet at all.
    if (names.isEmpty()) return
    HopSheet(onDismiss) {
        Text(
            tr("Zeskanuj ponownie kody kontaktów"),
            style = Hop.t.title, color = Hop.c.inkPrimary,
        )
        Spacer(Modifier.height(8.dp))
        // Only the first 20 names are joined, and an ellipsis is added when more exist. For
        // example, 23 names show 20 names followed by " …". The joined string is passed to tr with
        // the message, whose {0} marks where the names go.
        Text(
            tr("Poprzednie wersje HOP nie odróżniały kodu zeskanowanego przy spotkaniu od wklejonego, więc te kontakty nie są już oznaczone jako zweryfikowane i dostają Twój SOS z lokalizacją tylko wtedy, gdy zezwoliłeś na to w Prywatności: {0}. Spotkajcie się i zeskanujcie swoje kody jeszcze raz.",
                names.take(20).joinToString(", ") + if (names.size > 20) " …" else ""),
            style = Hop.t.body, color = Hop.c.inkSecondary,
        )
        Spacer(Modifier.height(Space.s16))
        PrimaryButton(tr("Rozumiem"), onDismiss, Modifier.fillMaxWidth())
    }
}
