package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.model.SosItem
import app.hop.android.model.timeLabel
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.ImpersonationInline
import app.hop.android.ui.components.PartnerMark
import app.hop.android.ui.components.partnerBadgeA11y
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

@Composable
private fun ReceivedAlarm(
  item: SosItem,
  author: Author,
  contactExactly: Boolean,
  onOpenCompass: (() -> Unit)?,
) {
  val c = Hop.c
  Row(
    verticalAlignment = Alignment.Top,
    modifier =
      Modifier.fillMaxWidth()
        .padding(horizontal = Space.margin, vertical = 12.dp),
  ) {
    Glyph(G.ALARM, if (item.cancelled) c.inkTertiary else c.red, size = 20.dp)
    Spacer(Modifier.width(12.dp))
    // Weight 1 gives the text column whatever width the glyph and spacer leave.
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          author.shown,
          style = Hop.t.bodyStrong,
          color = if (item.cancelled) c.inkSecondary else c.inkPrimary,
        )
        // Partner mark, impersonation notice, verified label and warning all need contactExactly,
        // so a loose contact match never shows partner or trust status.
        if (contactExactly && author.partner != null) {
          Spacer(Modifier.width(6.dp))
          Box(
            Modifier.semantics { contentDescription = partnerBadgeA11y() },
            contentAlignment = Alignment.TopStart,
          ) {
            PartnerMark(14.dp)
          }
        }
      }
      if (contactExactly && author.notPartner) {
        ImpersonationInline()
      }
      if (contactExactly && author.verified) {
        Text(tr("zweryfikowany kontakt"), style = Hop.t.labelS, color = c.cyan)
      }
      // The unverified line is not gated by contactExactly and shows whenever the author has one.
      author.unverifiedLine?.let { Text(it, style = Hop.t.dataMono, color = c.amber) }
      if (contactExactly)
        author.warning?.let { Text(it, style = Hop.t.labelS, color = c.red) }
      item.text?.let { Text("„$it”", style = Hop.t.body, color = c.inkPrimary) }
      // A single hop gets its own label instead of a count. The position time appears only when
      // updatedAtSec is set, and the cancelled suffix goes last.
      Text(
        timeLabel(item.atSec) + " · " +
          (if (item.hops == 1) tr("bezpośrednio") else tr("{0} hop od Ciebie", item.hops)) +
          (item.updatedAtSec?.let { tr(" · pozycja z {0}", timeLabel(it)) } ?: "") +
          (if (item.cancelled) tr(" · ODWOŁANY") else ""),
        style = Hop.t.labelS,
        color = c.inkTertiary,
      )
      // Kompas — także po skasowaniu.
      item.location?.let {
        // The chip needs both a location and a handler. It stays for cancelled alarms, shown in
        // grey instead of red.
        if (onOpenCompass != null) {
          Spacer(Modifier.height(10.dp))
          CompassChip(if (item.cancelled) c.inkSecondary else c.red, onOpenCompass)
        }
      }
    }
  }
}
