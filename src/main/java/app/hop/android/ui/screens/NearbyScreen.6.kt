package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.theme.Hop

@Composable
private fun PartnerComposerFooter(
    state: HopUiState,
    ctrl: HopController?,
    text: String,
    partnerActive: Boolean,
    bytesLeftByText: MutableMap<String, Int?>,
    onEditWho: () -> Unit,
) {
    val palette = Hop.c
    val self = state.selfPartner
    if (!partnerActive || self == null) {
        // No usable partner identity: warn that the broadcast goes out as a regular user.
        Row(
            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Glyph(G.WARNING, palette.amber, size = 14.dp)
            Spacer(Modifier.width(6.dp))
            Text(
                tr("Certyfikat jest nieważny, więc ogłoszenie wyjdzie jak od zwykłego użytkownika — bez znaczka partnera."),
                style = Hop.t.labelS,
                color = palette.amber,
            )
        }
        // Returning here skips both budget queries, so no partner budget is requested without a
        // valid identity.
        return
    }
    // Per-text live budget: re-measured whenever the typed text changes,
    // starting from the value memoized for that text.
    val currentText = text
    val leftFlow = produceState<Int?>(bytesLeftByText[currentText], currentText) {
        val fetched = ctrl?.broadcastBytesLeft(text, true)
        // A null budget isn't memoized; bound the memo so it can't grow without limit.
        if (fetched != null) {
            // The memo is wiped wholesale once it holds more than 64 entries, so it never exceeds
            // 65; a wiped text just starts from null and is re-measured.
            if (bytesLeftByText.size > 64) bytesLeftByText.clear()
            bytesLeftByText[currentText] = fetched
        }
        value = fetched
    }
    // No keys, so the empty-text budget is fetched once while this footer stays composed and
    // serves as the meter's baseline.
    val baseFlow = produceState<Int?>(null) {
        value = ctrl?.broadcastBytesLeft("", true)
    }
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr("Nadajesz jako:"), style = Hop.t.labelS, color = palette.inkSecondary)
        Spacer(Modifier.width(6.dp))
        // Weight without fill lets a long name shrink to an ellipsis instead of pushing the
        // partner chip out of the row.
        Text(
            self.displayName,
            style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
            color = palette.inkPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(6.dp))
        PartnerChip(tr("Partner · w pobliżu"))
    }
    // The meter shows only once something is typed.
    if (text.isNotEmpty()) {
        ByteLimitMeter(
            bytesLeft = leftFlow.value,
            baseline = baseFlow.value,
            onAction = onEditWho,
        )
    }
}
