package app.hop.android.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.MicState
import app.hop.android.voice.SessionBarKind
import app.hop.android.voice.SessionBars
import app.hop.android.voice.VoiceSessionUi

/**
 * The session's one bar, rendered to the [SessionBars] spec — which says what it shows and
 * what's tappable for [s]'s session: a status dot, the title and room name, and the mic, mute and
 * close controls it allows. Tapping the body calls [onOpen]; without a bar nothing is drawn.
 */
@Composable
fun RoomMiniBar(
    s: VoiceSessionUi,
    onOpen: () -> Unit,
    onMute: () -> Unit,
    onMic: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    val c = Hop.c
    // A session with no bar spec returns here before anything is composed, so the caller gets an
    // empty slot rather than a blank strip.
    val bar = SessionBars.of(s) ?: return
    // Top hairline, then the body: a 12dp dot, the name stack and the trailing buttons.
    Column(Modifier.fillMaxWidth().background(c.surface1)) {
        Hairline()
        // The row is at least 56dp tall but can grow if its content needs more.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClickLabel = tr("Otwórz"), onClick = onOpen)
                .padding(start = Space.margin, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 50% corner radius on the 12×12dp box makes it a circle.
            Box(
                Modifier
                    .width(12.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        // Live is cyan; trouble is amber; everything else is tertiary.
                        if (bar.live) c.cyan else when (bar.kind) {
                            // Only reached when the bar is not live, so a live session never shows
                            // amber whatever its kind.
                            SessionBarKind.RECONNECTING, SessionBarKind.LOST -> c.amber
                            else -> c.inkTertiary
                        },
                    ),
            )
            Spacer(Modifier.width(12.dp))
            // The weight gives the text whatever width the buttons leave, so long names ellipsize
            // instead of pushing the controls off. Merging makes the title and room name one
            // accessibility node.
            Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                Text(
                    bar.title,
                    style = Hop.t.bodyStrong,
                    color = barTitleColor(bar),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (bar.sharingDirection) DirectionTag(bar.roomName)
                else Text(
                    bar.roomName,
                    style = Hop.t.labelS,
                    color = c.inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (bar.micToggle) {
                // Only MicState.LIVE counts as broadcasting; every other state shows the off icon.
                val broadcasting = s.mic == MicState.LIVE
                IconTap(
                    if (broadcasting) G.MIC else G.MIC_OFF,
                    if (broadcasting) tr("Wycisz mikrofon") else tr("Nadawaj"),
                    onMic,
                )
            }
            if (bar.muteToggle) {
                // Any non-null paused value counts as muted.
                val listening = s.paused == null
                IconTap(
                    if (listening) G.SPEAKER else G.SPEAKER_OFF,
                    if (listening) tr("Wycisz") else tr("Włącz dźwięk"),
                    onMute,
                )
            }
            if (bar.dismissable) {
                IconTap(G.CLOSE, tr("Zamknij"), onDismiss, color = c.inkSecondary)
            } else {
                // The 8dp spacer plus the row's 4dp end padding leaves the chevron 12dp from the
                // edge.
                Glyph(G.CHEVRON, c.inkSecondary, size = 18.dp)
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
