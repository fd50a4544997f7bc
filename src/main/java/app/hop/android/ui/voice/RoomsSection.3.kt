package app.hop.android.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.SessionBars
import app.hop.android.voice.VoiceSessionUi

// This file is an excerpt: part of the top-level declarations of RoomsSection.kt, covering the
// session row and the voice notice bar. It relies on these members declared in other parts:
//   private fun barTitleColor(bar: SessionBar): Color
//   fun DirectionTag(s: String?)
//   fun HostLine(author: Author, hostId: String?, showHost: Boolean, showName: Boolean)
@Composable
private fun SessionRow(
    ui: VoiceSessionUi,
    author: Author?,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Hop.c
    // When SessionBars yields no bar for this state, the row renders nothing at all.
    val bar = SessionBars.of(ui) ?: return
    // Merging descendants makes accessibility services read the icon, texts and tags as one item.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick)
            .padding(start = Space.margin, top = 8.dp, end = 4.dp, bottom = 8.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoomIcon(ui.mode, pulse = bar.live)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(bar.title, style = Hop.t.bodyStrong, color = barTitleColor(bar), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With a name warning, the room name is shown inside quotation marks.
            val line = if (ui.nameWarning) "\u201e${bar.roomName}\u201d" else bar.roomName
            Text(line, style = Hop.t.labelS, color = c.inkSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The host line appears only to non-hosts, and only when the author is known.
            if (!ui.host && author != null) HostLine(author, ui.hostId)
            if (bar.sharingDirection) DirectionTag()
        }
        // A dismissable bar gets a close button; otherwise a chevron hints that the row opens.
        if (bar.dismissable) {
            IconTap(G.CLOSE, tr("Zamknij"), onDismiss, c.inkSecondary)
        } else {
            Glyph(G.CHEVRON, c.inkSecondary, size = 18.dp)
            // The row's end padding is only 4.dp, so this spacer sets the chevron's gap from the
            // edge.
            Spacer(Modifier.width(12.dp))
        }
    }
}

/**
 * Full-width notice banner; changes to its text are announced politely by accessibility services.
 */
@Composable
fun VoiceNoticeBar(text: String) {
    val c = Hop.c
    // The background comes before the padding, so the fill also covers the padded area.
    Text(
        text,
        style = Hop.t.bodyStrong,
        color = c.inkPrimary,
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface2)
            .padding(horizontal = Space.margin, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}
