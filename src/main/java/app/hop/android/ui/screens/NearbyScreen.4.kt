package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space

// Restores a hidden ad, closes the hide prompt and drops keyboard focus.
private fun unhideAndDismiss(
    controller: HopController?,
    hidden: Hidden,
    focusManager: FocusManager,
    hiddenTarget: MutableState<Hidden?>,
) {
    // With a null controller nothing is restored, but the prompt still closes and focus is still
    // cleared.
    controller?.unhideAd(hidden.id)
    hiddenTarget.value = null
    focusManager.clearFocus()
}

// Composer footer for the given text; the footer's open action sets the picker state.
@Composable
private fun NearbyComposerFooter(
    state: HopUiState,
    controller: HopController?,
    partner: Boolean,
    keyedCounts: SnapshotStateMap<String, Int>,
    attachmentPickerOpen: MutableState<Boolean>,
    text: String,
) {
    // This callback only ever sets the picker flag to true; nothing in the footer path closes it.
    PartnerComposerFooter(state, controller, text, partner, keyedCounts, { attachmentPickerOpen.value = true })
}

// Routes submitted text: into the draft, straight to publishing, or to the consent prompt.
private fun submitComposerText(
    deferToDraft: Boolean,
    draftLocked: Boolean,
    skipConsent: Boolean,
    onPublish: (String, Int, Boolean) -> Unit,
    draftText: MutableState<String?>,
    selectedOption: MutableState<Int>,
    pendingConsentText: MutableState<String?>,
    text: String,
) {
    // The draft check runs first, so skipConsent is ignored while deferring; a locked draft falls
    // through to publishing or consent.
    if (deferToDraft && !draftLocked) {
        draftText.value = text
    } else if (skipConsent) {
        // Consent is skipped, so the text is published at once with the current option and true.
        onPublish(text, selectedOption.value, true)
    } else {
        // The consent prompt works from this non-null text; its Cancel sets it back to null and
        // drops the text.
        pendingConsentText.value = text
    }
}

// Warns that a nearby ad is public before it is broadcast.
@Composable
private fun PublicBroadcastConsent(
    colors: HopColors,
    partner: Boolean,
    dontShowAgain: MutableState<Boolean>,
    onDone: () -> Unit,
    onPublish: (String, Int, Boolean) -> Unit,
    text: String,
    sheetOpen: MutableState<Boolean>,
    pendingConsentText: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Glyph(G.LOCK_OPEN, colors.amber)
        Spacer(Modifier.width(10.dp))
        Text(tr("To nie jest prywatna wiadomość"), color = colors.inkPrimary, style = Hop.t.title)
    }
    Spacer(Modifier.height(Space.s12))
    Text(
        tr("Każdy w pobliżu zobaczy treść i Twoją nazwę. Ogłoszenie jest podpisane, ale nie jest szyfrowane."),
        color = colors.inkSecondary,
        style = Hop.t.body,
    )
    // The badge note is shown only for partner ads.
    if (partner) {
        Spacer(Modifier.height(6.dp))
        Text(
            tr("Ogłoszenie będzie miało znaczek partnera i nazwę z certyfikatu."),
            color = colors.partner,
            style = Hop.t.body,
        )
    }
    Spacer(Modifier.height(Space.s16))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The toggle only records the choice; it is handed to onConfirmSend on confirm.
        HopToggle(dontShowAgain.value, { dontShowAgain.value = it }, tr("Nie pokazuj ponownie"))
        Text(tr("Nie pokazuj ponownie"), color = colors.inkPrimary, style = Hop.t.body)
    }
    Spacer(Modifier.height(Space.s16))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cancel clears only the pending text; sheetOpen and dontShowAgain stay as they are.
        SecondaryButton(
            tr("Anuluj"),
            { pendingConsentText.value = null },
            Modifier.weight(1f),
        )
        PrimaryButton(
            tr("Rozumiem, nadaj"),
            { onConfirmSend(onDone, onPublish, text, dontShowAgain, sheetOpen, pendingConsentText) },
            Modifier.weight(1f),
        )
    }
}
