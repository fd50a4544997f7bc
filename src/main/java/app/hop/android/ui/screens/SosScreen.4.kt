package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space

/** Confirmation panel shown until the user cancels or sends the SOS. */
@Composable
private fun SosIdleContent(
    colors: HopColors,
    onSend: (String?) -> Unit,
    message: MutableState<String>,
    confirming: MutableState<Boolean>,
) {
    Text(
        tr("Wysłać SOS do wszystkich w pobli\u017cu?"),
        style = Hop.t.title, color = colors.inkPrimary,
    )
    Spacer(Modifier.height(Space.s16))
    // Both buttons take weight 1f, so they split the row width equally on either side of the 12dp
    // gap.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cancelling only lowers the confirmation flag and leaves the typed message untouched.
        SecondaryButton(tr("Anuluj"), { confirming setFlag false }, Modifier.weight(1f))
        PrimaryButton(tr("Wy\u015blij SOS"), {
            // The confirmation flag is lowered before onSend runs, and the typed message is left
            // in its state.
            confirming setFlag false
            // A blank message is sent as no message at all
            onSend(message.textOf().ifBlank { null })
        }, Modifier.weight(1f))
    }
}

private infix fun MutableState<Boolean>.setFlag(v: Boolean) { value = v }
private fun MutableState<String>.textOf() = value
