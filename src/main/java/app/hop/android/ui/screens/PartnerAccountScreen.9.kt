package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.hop.android.model.HopController
import app.hop.android.partner.PairProblem
import app.hop.android.ui.theme.Hop

private fun MutableState<Boolean>.get() = value
private fun MutableState<Boolean>.set(v: Boolean) { value = v }

/**
 * The partner is unpaired before the confirm state is cleared and onDone runs. A null onDone just
 * skips the callback.
 */
private fun unpairAndReset(controller: HopController, onDone: (() -> Unit)?, closeConfirm: MutableState<Boolean>) {
    controller.unpairPartner()
    closeConfirm.set(false)
    onDone?.invoke()
}

@Composable
private fun KeyValue(
    label: String,
    value: String,
    mono: Boolean = false,
    valueColor: Color = Hop.c.inkPrimary,
) {
    // At large font scales the label is stacked above the value instead of beside it.
    if (LocalDensity.current.fontScale > 1.3f) {
        Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            Text(label, color = Hop.c.inkSecondary, style = Hop.t.bodyS)
            Text(value, color = valueColor, style = if (mono) Hop.t.dataMono else Hop.t.body)
        }
    } else {
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            // The fixed 150dp label width lines values up in one column across rows.
            Text(label, color = Hop.c.inkSecondary, style = Hop.t.bodyS, modifier = Modifier.width(150.dp))
            Text(value, color = valueColor, style = if (mono) Hop.t.dataMono else Hop.t.body)
        }
    }
}

private var MutableState<PairStep>.step: PairStep
    get() = value
    set(v) { value = v }
private var MutableState<String>.code: String
    get() = value
    set(v) { value = v }
/**
 * code, accountName and preparedCode all extend MutableState<String>, so any string state exposes
 * all three names, and each reads and writes that same value.
 */
private var MutableState<String>.accountName: String
    get() = value
    set(v) { value = v }
private var MutableState<PairProblem>.problem: PairProblem
    get() = value
    set(v) { value = v }
private var MutableState<String>.preparedCode: String
    get() = value
    set(v) { value = v }
