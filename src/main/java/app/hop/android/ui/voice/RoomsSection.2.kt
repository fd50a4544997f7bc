/*
 * Two Compose rows for the voice screen: SessionRow draws the bar for a connected voice session,
 * and RoomRow draws one discoverable room inside a BarCard. SessionRow picks its two text lines by
 * whether this device hosts the session (ui.host); tapping the row calls onOpen and the dismiss
 * icon calls onClose. RoomRow computes one gate flag from device and per-room support and applies
 * the same alpha to the join label and the row, so a gated room is both dimmed and unclickable.
 */
package app.hop.android.ui.voice

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.hop.android.R
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.RoomItem
import app.hop.android.voice.SessionBars
import app.hop.android.voice.VoiceSessionUi

/**
 * The connected-session line: host avatar, role label and a leave action.
 */
@Composable private fun SessionRow(
    ui: app.hop.android.voice.VoiceSessionUi, hostAuthor: Author,
    onOpen: () -> Unit, onClose: () -> Unit,
) {
    val c = Hop.c
    // The border is drawn with the same shape before clip and background, so the outline follows
    // the action shape; clickable comes before padding, so the whole row, start padding included,
    // responds to taps.
    Row(
        Modifier.fillMaxWidth()
            .border(1.5.dp, c.inRoom, HopShapes.action)
            .clip(HopShapes.action).background(c.surface)
            .height(HopSize.minTap)
            .clickable(onClick = onOpen)
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small filled dot in the outlookTeal colour, placed ahead of the host avatar.
        Box(
            Modifier.size(9.dp).clip(CircleShape).background(c.outlookTeal),
        )
        Spacer(Modifier.width(10.dp))
        // hashHex is null when ui.hostProfile is null, while name, colour and emoji always come
        // from hostAuthor.
        app.hop.android.ui.components.AcquaintanceAvatar(
            hashHex = ui.hostProfile?.codecTableHash, name = hostAuthor.name,
            size = 26.dp, typing = false,
            customColor = hostAuthor.customColor, customEmoji = hostAuthor.customEmoji,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column only the width left after the dot, avatar and leave
        // icon, so long names ellipsize instead of pushing the icon out.
        Column(Modifier.weight(1f)) {
            // For a non-host, the host's name is substituted into the {0} placeholder.
            Text(
                if (ui.host) tr("Prowadzisz pokój") else tr("Połączony: {0}", hostAuthor.name),
                color = c.inkPrimary, style = Hop.t.bodyStrong,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (ui.host) tr("wychodzący · równolegle") else tr("twój głosik na pokoju"),
                color = c.inkSecondary, style = Hop.t.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The label is read from resources and passed to IconTap alongside the dismiss glyph.
        val leaveLabel = stringResource(R.string.a11y_leave_session)
        IconTap(G.DISMISS, leaveLabel, onClose, tint = c.blue)
    }
}

/**
 * One room in the list. Rooms this device cannot join are dimmed and not
 * clickable; rooms with people present get a join label.
 */
@Composable
fun RoomRow(item: RoomItem, voiceSupported: Boolean, onClick: () -> Unit) {
    // A room is gated if room voice is supported in general but not on this device, or if blocker
    // returns non-null for the room's receipt; for example, isRoomVoiceSupported true with
    // voiceSupported false gates every room.
    val roomGated = (HopOfficial.isRoomVoiceSupported && !voiceSupported) ||
        RoomVoiceSupport.blocker(HopOfficial, item.receipt) != null
    val gate = if (roomGated) 0.4f else 1f
    val present = item.present
    // A count of zero or less becomes null, so the card shows no warm count and the join label
    // falls back to 0.
    val warmCount = item.count.takeIf { it > 0 }
    // Receipts whose entry is not a RoomEntry give null here, leaving the status label null.
    val analytics = item.receipt.entry as? app.hop.android.data.DiscoveryEntry.RoomEntry
    app.hop.android.ui.components.BarCard(
        warmCount = warmCount,
        timeLabel = app.hop.android.ui.components.discoveryStatus(
            freshness = item.freshness,
            label = analytics?.label,
            audioDispatch = null,
        ),
        trailing = if (present) {
            {
                // Shown only when someone is present; it takes the gate alpha but is not itself
                // clickable.
                Text(
                    text = "Dołącz · ${warmCount ?: 0} osób",
                    modifier = Modifier.alpha(gate),
                    color = Hop.c.onCta,
                    style = Hop.t.body,
                )
            }
        } else null,
    ) {
        // With enabled false, gated rooms never call onClick.
        Row(
            Modifier.fillMaxWidth()
                .alpha(gate)
                .clickable(enabled = !roomGated, onClick = onClick),
        ) {
            // A blank room label falls back to a fixed default.
            AcknowledgedBar(label = item.label.ifBlank { "Pokój" })
        }
    }
}
