package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.LockedAlarms
import app.hop.android.model.SosItem
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

/** Received alarms while locked: public ones are listed, private ones only counted. */
@Composable
private fun LockedReceived(list: List<SosItem>) {
    val c = Hop.c
    // Keyed on list, so the split into public and private alarms is redone only when a different
    // list arrives, not on every recomposition.
    val alarms = remember(list) { LockedAlarms(list) }
    // With no alarms nothing is drawn at all, not even the divider or section label.
    if (alarms.isEmpty()) return
    Hairline()
    SectionLabel(
        tr("Alarmy w pobliżu ({0})", alarms.count),
        Modifier.padding(start = Space.margin, top = Space.s16, bottom = 4.dp),
    )
    for (item in alarms.publicAlarms) {
        ReceivedAlarm(item, LockedAlarms.shownAuthor(item), false, null)
    }
    // Private alarms get one summary row carrying only their count, never a per-alarm entry.
    if (alarms.privateCount > 0) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.margin, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Glyph(G.ALARM, c.red, size = 20.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                tr("Kontakt potrzebuje pomocy ({0}). Odblokuj, aby zobaczyć.", alarms.privateCount),
                color = c.inkPrimary,
                style = Hop.t.bodyStrong,
            )
        }
    }
    // This hint shows whenever any alarm exists, public or private.
    Text(
        tr("Odblokuj, aby zobaczyć kierunek i odległość."),
        modifier = Modifier.padding(horizontal = Space.margin, vertical = 4.dp),
        color = c.inkTertiary,
        style = Hop.t.labelS,
    )
}
