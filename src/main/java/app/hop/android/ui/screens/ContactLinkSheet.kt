/*
 * Shows a confirmation sheet for an incoming contact link: the link is parsed into a scan outcome,
 * and the sheet shows either an error with a done button or the contact's card with an import
 * choice. Import requests go out through onImport with a result callback. The local busy, error
 * and pasted states track that request and decide which branch draws next. An existing verified,
 * mutual contact skips the choice and offers messaging. After an add that keeps the sheet open,
 * the buttons are replaced by a confirmation.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.ImportResult
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.protocol.ProfileCard

/**
 * The sheet shown for a contact link opened from outside the app.
 * Nothing is added without the person's explicit confirmation
 * ("Tak, zeskanowałem(-am) go przed chwilą" / "Nie — dodaj jako
 * niezweryfikowany kontakt").
 *
 *  - "Tak…" imports the card and closes the sheet once it is added;
 *    "Nie…" imports it as an unverified contact and keeps the sheet open
 *    with a confirmation. Cancel does neither.
 *  - Busy and error states are announced via a `liveRegion`.
 */
@Composable
fun ContactLinkSheet(
    link: String,
    state: HopUiState,
    onImport: (String, Boolean, (ImportResult) -> Unit) -> Unit,
    onWrite: (String) -> Unit,
    onClose: () -> Unit,
) {
    val c = Hop.c
    // Keyed on link and state.selfKey, so the outcome is recomputed only when one of them changes.
    // Recompositions caused by busy or error reuse it.
    val outcome = remember(link, state.selfKey) { scanOutcome(link, state.selfKey, false) }
    // busy, error and pasted are keyed on link, so a different link starts idle rather than
    // carrying over an old error or confirmation.
    var busy by remember(link) { mutableStateOf(false) }
    var error by remember(link) { mutableStateOf<String?>(null) }
    // After an unverified add the sheet stays open and shows a confirmation
    // with the write/done buttons instead of the CTA row.
    var pasted by remember(link) { mutableStateOf<ProfileCard?>(null) }

    // Sends one import request and routes its result. The busy check stops a second request while
    // one is pending; the secondary button has no enabled flag, so this check is what stops it.
    // error is cleared before sending so an old message does not sit beside the busy text.
    fun importOnly(card: ProfileCard, closeOnAdd: Boolean) {
        if (busy) return
        busy = true
        error = null
        // closeOnAdd is passed as the Boolean argument. The callback resets busy first in every
        // case. A Problem shows its message. Added either closes the sheet or stores the card in
        // pasted, which switches the Added branch to the confirmation view on the next
        // recomposition.
        onImport(link, closeOnAdd) { result ->
            busy = false
            when (result) {
                is ImportResult.Problem -> error = result.message
                is ImportResult.Added ->
                    if (closeOnAdd) onClose() else pasted = card
            }
        }
    }

    // Dismissing the sheet calls onClose directly and imports nothing, the same as Cancel.
    HopSheet(onDismiss = onClose) {
        Text(
            tr("Kod HOP z linku"),
            style = Hop.t.title,
            color = c.inkPrimary,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(Space.s16))
        // Only the title is shared; everything below it depends on the outcome returned by
        // scanOutcome.
        when (outcome) {
            is ScanOutcome.Problem -> {
                // A polite live region lets screen readers announce the parse error without
                // cutting into other speech.
                Text(
                    outcome.message,
                    style = Hop.t.bodyStrong,
                    color = c.redText,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                Spacer(Modifier.height(Space.s16))
                SecondaryButton(tr("Gotowe"), onClick = onClose, modifier = Modifier.fillMaxWidth())
            }
            is ScanOutcome.Added -> {
                val card = outcome.card
                // hex is both the key for looking up an existing contact and the id handed to
                // onWrite.
                val hex = card.nodeId.hex()
                // This is null when the node is not yet a contact, and the avatar and the
                // verified-mutual check below then take the unverified path.
                val existing = state.contact(hex)
                // Copied to a local val because a delegated var cannot be smart-cast to non-null.
                val justAdded = pasted
                // Confirmation after an unverified add, replacing the CTA row.
                if (justAdded != null) {
                  // Uses the card kept in pasted rather than existing, so the confirmation does
                  // not depend on state already holding the new contact.
                  PastedContactAdded(card = justAdded, sosLocationUnverified = state.settings.sosLocationUnverified)
                  Spacer(Modifier.height(Space.s16))
                  // Closes the sheet before calling onWrite with the contact's hex id.
                  PrimaryButton(
                      tr("Napisz wiadomość"),
                      onClick = { onClose(); onWrite(hex) },
                      modifier = Modifier.fillMaxWidth(),
                  )
                  Spacer(Modifier.height(8.dp))
                  SecondaryButton(tr("Gotowe"), onClick = onClose, modifier = Modifier.fillMaxWidth())
                  // Ends the sheet content here, so the avatar row and import buttons are not
                  // drawn under the confirmation.
                  return@HopSheet
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With no existing contact, the two comparisons give false and then true, the
                    // same as for a known unverified contact.
                    NodeAvatar(card.displayName, size = 48.dp, existing?.verified == true, existing?.verified != true)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(card.displayName, style = Hop.t.titleS, color = c.inkPrimary)
                        // Shows the node id's fingerprint form, not the hex used for lookups.
                        Text(
                            "ID ${card.nodeId.fingerprint()}",
                            style = Hop.t.dataMono, color = c.inkSecondary,
                        )
                    }
                }
                Spacer(Modifier.height(Space.s16))
                // Only a contact that is both verified and mutual skips the question. A known
                // contact that is unverified or one-way still gets the import choice.
                if (existing != null && existing.verified && existing.mutual) {
                    Text(
                        tr("{0} jest już Twoim zweryfikowanym znajomym.", existing.name),
                        style = Hop.t.bodyStrong, color = c.inkPrimary,
                    )
                    Spacer(Modifier.height(Space.s16))
                    PrimaryButton(
                        tr("Napisz wiadomość"),
                        onClick = { onClose(); onWrite(hex) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton(tr("Gotowe"), onClick = onClose, modifier = Modifier.fillMaxWidth())
                    return@HopSheet
                }
                Text(
                    tr("Czy właśnie zeskanowałeś(-aś) ten kod z telefonu tej osoby?"),
                    style = Hop.t.bodyStrong, color = c.inkPrimary,
                )
                Spacer(Modifier.height(Space.s8))
                Text(
                    tr(
                        "Odpowiedz „Tak” tylko wtedy, gdy ta osoba jest obok i pokazała Ci swój kod. Link przysłany w wiadomości mógł wysłać każdy — wtedy wybierz „Nie”: dodasz ją jako niezweryfikowany kontakt.",
                    ),
                    style = Hop.t.bodyS, color = c.inkSecondary,
                )
                // Shown only while a request is pending; the import callback resets busy whatever
                // the result.
                if (busy) {
                    Spacer(Modifier.height(Space.s8))
                    Text(
                        tr("Dodaję kontakt…"),
                        style = Hop.t.bodyStrong, color = c.inkSecondary,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                // Holds the last Problem message until the next import attempt clears it.
                error?.let {
                    Spacer(Modifier.height(Space.s8))
                    Text(
                        it, style = Hop.t.bodyStrong, color = c.redText,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                Spacer(Modifier.height(Space.s16))
                // Disabled while busy, so repeated taps cannot start parallel imports.
                PrimaryButton(
                    tr("Tak, zeskanowałem(-am) go przed chwilą"),
                    onClick = { importOnly(card, closeOnAdd = true) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                )
                Spacer(Modifier.height(8.dp))
                // closeOnAdd = false keeps the sheet open; on Added the card is stored in pasted
                // and the confirmation replaces these buttons.
                SecondaryButton(
                    tr("Nie — dodaj jako niezweryfikowany kontakt"),
                    onClick = { importOnly(card, closeOnAdd = false) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
                // Closes without calling onImport, so nothing is added.
                TextAction(tr("Anuluj"), onClick = onClose, color = c.inkSecondary, style = Hop.t.body)
            }
        }
    }
}
