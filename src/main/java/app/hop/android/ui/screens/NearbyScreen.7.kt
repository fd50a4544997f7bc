package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.G
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.theme.Hop
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// MARK: — the byte-budget meter (shown only when a byte count is known)

@Composable
fun ByteLimitMeter(bytesLeft: Int?, limit: Int?, onWhy: () -> Unit) {
    val c = Hop.c
    // Used to announce band changes to accessibility services.
    val view = LocalView.current
    if (bytesLeft == null) return
    // A missing limit falls back to bytesLeft, so the bar starts empty; the floor of 1 keeps the
    // division below from hitting zero.
    val limit = (limit ?: bytesLeft).coerceAtLeast(1)
    val overBy = bytesLeft < 0
    // Integer division: with limit 1000, fewer than 100 bytes left counts as near; a limit under
    // 10 gives 0, so near never applies.
    val near = !overBy && bytesLeft < limit / 10
    val emphasis = when {
        overBy -> c.redText
        near -> c.amber
        else -> c.inkTertiary
    }
    // The fraction is the used share: a limit of 1000 with 250 left gives 0.75; over the cap it
    // pins to full.
    val fraction = if (overBy) 1f else (1f - bytesLeft.toFloat() / limit).coerceIn(0f, 1f)

    // Three bands, ordered: 0 = calm (at least a tenth left), 1 = near the cap, 2 = over it.
    val level = when {
        overBy -> 2
        near -> 1
        else -> 0
    }
    // bytesLeft is negative here, so negating it reports the overage as a positive count.
    val stateDescription = if (overBy) tr("Za długie o {0} B — skróć tekst.", -bytesLeft)
        else tr("Zostało {0} bajtów z {1}", bytesLeft, limit)
    var lastLevel by remember { mutableStateOf(0) }
    // Announce only when the band changes, and only when entering the near or over band.
    LaunchedEffect(level) {
        // lastLevel starts at 0, so a first composition already in band 1 or 2 announces, and
        // falling back to 0 updates silently.
        if (level != lastLevel) {
            if (level > 0) view.announceForAccessibility(stateDescription)
            lastLevel = level
        }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp)
            // Merge the row into one node that reads the localized sentence.
            .semantics(mergeDescendants = true) {
                contentDescription = stateDescription
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The meter: a 2dp track with a bar filling from the start, tinted amber near
        // the cap and red past it.
        Box(
            Modifier.weight(1f).height(2.dp).background(c.lineHair),
        ) {
            Box(Modifier.fillMaxWidth(fraction).height(2.dp).background(emphasis))
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (overBy) tr("Za długie o {0} B — skróć tekst.", -bytesLeft) else tr("Zostało {0} B", bytesLeft),
            style = Hop.t.dataMono,
            color = emphasis,
        )
        IconTap(G.INFO, tr("Dlaczego bajty?"), onWhy, tint = c.inkSecondary)
    }
}
