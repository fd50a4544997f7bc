package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.BroadcastItem
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.ImpersonationInline
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

// Row that draws one nearby broadcast: its time left, author, hop distance and warnings.
@Composable
private fun BroadcastRow(item: BroadcastItem, nowSec: Long, onClick: () -> Unit, onLongClick: () -> Unit) {
    val c = Hop.c
    // Clamped to at least 1 so the progress fraction below never divides by zero, even when expiry
    // is at or before the send time.
    val total = (item.expiresAtSec - item.atSec).coerceAtLeast(1)
    // Whole minutes left, floored and never negative: 150 s left gives 2, an expired item gives 0.
    val remainingMin = ((item.expiresAtSec - nowSec).coerceAtLeast(0)) / 60
    val expireText = if (remainingMin < 1) tr("znika za chwilę") else tr("znika za {0} min", remainingMin)
    val ui = item.author.partner
    val from = if (item.mine) tr("Ty") else item.from
    val hops = if (item.hops == 1) tr("bezpośrednio") else "${item.hops} hop"
    // For someone else's partner broadcast only the hop count is shown. Otherwise the signature
    // state is shown, followed by hops unless the item is the user's own.
    val trustText = buildString {
        if (!item.mine && ui != null) {
            append(hops)
        } else {
            append(if (!item.mine && !item.author.verified) {
                if (item.author.isContact()) tr("podpisane · kontakt niezweryfikowany · ID {0}", item.author.fingerprint)
                else tr("podpisane · niezweryfikowany · ID {0}", item.author.fingerprint)
            } else tr("podpisane · zweryfikowany"))
            if (!item.mine) append(" · " + hops)
        }
    }
    val suspicious = !item.mine && item.author.notPartner

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .drawBehind {
                val stroke = c.hairline.toPx()
                drawLine(c.lineStrong, Offset(0f, size.height), Offset(size.width, size.height),
                    strokeWidth = stroke,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f))
                // A 2 dp red strip along the left edge marks a suspicious sender.
                if (suspicious) drawRect(c.redText, topLeft = Offset.Zero,
                    size = Size(2.dp.toPx(), size.height))
            }
            .padding(horizontal = Space.margin, vertical = Space.s16)
            .clearAndSetSemantics {
                contentDescription = if (suspicious) {
                    tr("Nadawca podszywa się pod partnera. Od: {0}. Emitowane {1}. {2}. Treść: {3}", from, expireText, trustText, item.text)
                } else {
                    // The user's own broadcasts are announced as 0 hops.
                    tr("{0}, od: {1}, {2}, {3} hop. Treść: {4}", expireText, from, trustText, if (item.mine) 0 else item.hops, item.text)
                }
                this.onLongClick(action = { onLongClick.invoke(); true })
            },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Center,
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            Glyph(G.NEARBY, if (item.mine) Hop.c.cyan else Hop.c.inkSecondary, size = 16.dp)
            Text(from, style = Hop.t.bodyStrong, color = Hop.c.inkPrimary)
            if (ui != null) {
                PartnerChip(tr("Partner · w pobliżu"))
            } else if (!suspicious) {
                Text(trustText, style = Hop.t.labelS,
                    color = if (!item.mine && !item.author.verified && item.author.isContact()) Hop.c.amber else Hop.c.inkTertiary)
            }
        }
        if (ui != null && !item.mine) {
            Text(trustText, style = Hop.t.labelS, color = Hop.c.inkSecondary, modifier = Modifier.padding(start = 24.dp))
        }
        // For suspicious senders the trust text appears under the impersonation notice instead of
        // inline in the header.
        if (suspicious) {
            ImpersonationInline(Modifier.padding(start = 24.dp, top = 2.dp), icon = true)
            Text(trustText, style = Hop.t.labelS, color = Hop.c.inkTertiary, modifier = Modifier.padding(start = 24.dp))
        }
        // Author warnings are shown only on other people's broadcasts.
        if (!item.mine) item.author.warning?.let { Text(it, style = Hop.t.labelS, color = Hop.c.red) }
        Spacer(Modifier.height(6.dp))
        Text(item.text, style = Hop.t.bodyL, color = Hop.c.inkPrimary)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier
                .weight(1f)
                .height(2.dp)
                .background(Hop.c.lineHair)) {
                // Uses the floored minutes, so the bar drops in one-minute steps: 150 s left of
                // 600 s gives 2 * 60 / 600 = 0.2. The clamp keeps the fraction in range when total
                // was forced to 1.
                val frac = (remainingMin * 60f / total).coerceIn(0f, 1f)
                Box(Modifier
                    .fillMaxWidth(frac)
                    .height(2.dp)
                    .background(Hop.c.inkTertiary)
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(expireText, style = Hop.t.labelS, color = Hop.c.inkTertiary)
        }
    }
}
