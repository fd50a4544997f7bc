package app.hop.android.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.partner.PairProblem
import app.hop.android.partner.PairStep
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space

@Composable
private fun pairingProblemContent(
    colors: HopColors,
    problem: PairProblem,
    code: MutableState<String>,
    step: MutableState<PairStep>,
    context: Context,
    controller: HopController,
    message: MutableState<String>,
    problemState: MutableState<PairProblem?>,
) {
    Row(verticalAlignment = Alignment.Top) {
        Glyph(G.WARNING, colors.redText, size = 20.dp)
        Spacer(Modifier.width(10.dp))
        // Assertive live region makes screen readers announce the problem as soon as it appears,
        // interrupting other speech.
        Text(
            problem.message,
            style = Hop.t.body,
            color = colors.inkPrimary,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
        )
    }
    Spacer(Modifier.height(Space.s16))
    // Każdy przycisk bierze równy udział w szerokości.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        when (problem) {
            PairProblem.EXPIRED, PairProblem.USED -> {
                SecondaryButton(tr("Wpisz kod"), {
                    // The code is cleared so entry starts empty; clearing problemState first
                    // closes this problem view.
                    problemState.value = null; code.value = ""; step.value = PairStep.CODE
                }, Modifier.weight(1f))
                PrimaryButton(tr("Zeskanuj nowy kod"), { problemState.value = null; step.value = PairStep.SCAN }, Modifier.weight(1f))
            }
            PairProblem.OFFLINE -> {
                SecondaryButton(tr("Ustawienia Wi\u2011Fi"), { openWifiSettings(context) }, Modifier.weight(1f))
                // Retry resends the last entered code and passes the same state holders, so
                // connect can set a new problem or step.
                PrimaryButton(tr("Spróbuj ponownie"), { connect(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
            PairProblem.CLOCK -> {
                SecondaryButton(tr("Ustawienia daty"), { openDateSettings(context) }, Modifier.weight(1f))
                PrimaryButton(tr("Spróbuj ponownie"), { connect(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
            PairProblem.SUSPENDED -> {
                SecondaryButton(tr("Kopiuj adres"), {
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm.setPrimaryClip(ClipData.newPlainText("HOP", "pomoc@helpdesk.example"))
                }, Modifier.weight(1f))
                // Only the problem is cleared; the current step is left as it was.
                PrimaryButton(tr("Zamknij"), { problemState.value = null }, Modifier.weight(1f))
            }
            PairProblem.ATTEMPTS -> {
                // Only scanning is offered here, with no manual entry or retry; the single button
                // fills the row through weight.
                PrimaryButton(tr("Zeskanuj nowy kod"), { problemState.value = null; step.value = PairStep.SCAN }, Modifier.weight(1f))
            }
            PairProblem.REMOVED, PairProblem.SERVER -> {
                SecondaryButton(tr("Wpisz kod"), {
                    // Unlike EXPIRED and USED, the entered code is kept so it can be edited and
                    // sent again.
                    problemState.value = null; step.value = PairStep.CODE
                }, Modifier.weight(1f))
                PrimaryButton(tr("Spróbuj ponownie"), { connect(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
            else -> {
                // Any problem not listed above gets only a retry with the current code.
                PrimaryButton(tr("Spróbuj ponownie"), { connect(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
        }
    }
}
