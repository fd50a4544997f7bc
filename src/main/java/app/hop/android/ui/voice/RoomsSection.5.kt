package app.hop.android.ui.voice

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.ImpersonationInline
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.RoomItem
import app.hop.android.voice.RoomLinkKind

// ── Main列表 ───────────────────────────────────────────────────────────────────

@Composable
fun RoomRow(r: RoomItem, enabled: Boolean, onJoin: () -> Unit) {
    val c = Hop.c
    // Join needs all three: the list is enabled, the room itself is joinable, and the link is not
    // P2P_ONLY.
    val joinable = enabled && r.joinable && r.link != RoomLinkKind.P2P_ONLY
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .drawBehind {
                // Red-warning stripe on the leading edge.
                if (r.redWarning) drawRect(
                    color = c.redText,
                    topLeft = Offset.Zero,
                    size = Size(2.dp.toPx(), size.height),
                )
            }
            .clickable(enabled = enabled, onClick = onJoin)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, so roomA11y(r) must carry
                // everything the row shows.
                contentDescription = roomA11y(r)
                // Accessibility click and custom action are offered only when joinable; returning
                // true marks the action handled.
                if (joinable) onClick(label = tr("Do\u0142\u0105cz")) { onJoin(); true }
                customActions = buildList {
                    if (joinable) add(CustomAccessibilityAction(tr("Do\u0142\u0105cz")) { onJoin(); true })
                }
            }
            .padding(start = Space.margin, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RoomIcon(r.mode, false)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    val displayName = if (r.nameWarning) "„${r.name}”" else r.name
                    // fill = false lets a short name keep its width so the lock sits right after
                    // it, while a long name shrinks and ellipsizes instead of pushing the lock
                    // out.
                    Text(
                        displayName,
                        modifier = Modifier.weight(1f, fill = false),
                        style = Hop.t.bodyStrong,
                        color = c.inkPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (r.passwordProtected) {
                        Spacer(Modifier.width(6.dp))
                        Glyph(G.LOCK, tint = c.inkSecondary, size = 14.dp)
                    }
                }
                // The pill is hidden entirely when the list is disabled, and shown but disabled
                // when the room can't be joined.
                if (enabled) {
                    Spacer(Modifier.width(8.dp))
                    JoinPill(enabled = joinable, onClick = onJoin)
                }
            }

            HostLine(r.host, r.hostId)

            // Null parts are skipped. With participants 3 and max 8 this shows "3/8"; with
            // participants unknown it falls back to the capacity text.
            Text(
                listOfNotNull(
                    modeLabel(r.mode),
                    r.language,
                    r.participants?.let { "$it/${r.maxParticipants}" }
                        ?: tr("do {0} os\u00f3b", r.maxParticipants),
                    if (r.direction) tr("kierunek") else null,
                    hopsLabel(r.hops),
                ).joinToString(" · "),
                style = Hop.t.labelS,
                color = if (r.hops >= 3) c.amber else c.inkSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Link subline, suppressed on P2P_ONLY rows.
            if (r.link != RoomLinkKind.P2P_ONLY) {
                Text(
                    linkLabel(r.link, r.ssid, r.hotspotViaQr),
                    style = Hop.t.labelS,
                    color = c.inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Red warning reason — visible text, not tooltip
            if (r.redWarning) {
                ImpersonationInline(modifier = Modifier.padding(top = 2.dp))
                // The partner name falls back in order: resembling partner, then same-name
                // partner, then the room's own name.
                Text(
                    tr(
                        "Nazwa pokoju przypomina partnera „{0}”, ale gospodarz nie ma certyfikatu Appifi.",
                        r.nameResemblesPartner ?: r.sameNameAsPartner ?: r.name,
                    ),
                    style = Hop.t.labelS, color = c.redText,
                )
            } else if (r.amberDuplicate) {
                // Normal row, amber note inline.
                Row(
                    Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Glyph(G.WARNING, tint = c.amber, size = 14.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        duplicateText(r.sameNameCount),
                        style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
                        color = c.amber,
                    )
                }
            }

            // P2P_ONLY inline note
            if (r.link == RoomLinkKind.P2P_ONLY) {
                Text(
                    tr("Ten pokój działa tylko między iPhone'ami."),
                    style = Hop.t.labelS, color = c.inkSecondary,
                )
            }

            // Why join is disabled (non-P2P_ONLY but joinable == false)
            if (!r.joinable && r.link != RoomLinkKind.P2P_ONLY) {
                // Explains a disabled join only for non-P2P_ONLY rows, which already have their
                // own note.
                Text(
                    tr("Zaktualizuj HOP, aby dołączyć."),
                    style = Hop.t.labelS, color = c.inkSecondary,
                )
            }
        }
    }
}

/**
 * Unlike the visible row, this list can hold both the duplicate note and the red warning. When
 * participants is null, it reads the capacity as the head count.
 */
fun roomA11y(r: RoomItem): String = listOfNotNull(
    modeLabel(r.mode),
    r.name,
    tr("{0} osób", r.participants ?: r.maxParticipants),
    hopsLabel(r.hops),
    if (r.amberDuplicate) duplicateText(r.sameNameCount) else null,
    if (r.redWarning) tr(
        "Nazwa pokoju przypomina partnera „{0}”, ale gospodarz nie ma certyfikatu Appifi.",
        r.nameResemblesPartner ?: r.sameNameAsPartner ?: r.name,
    ) else null,
    if (r.passwordProtected) tr("zabezpieczony hasłem") else null,
).joinToString(", ")
