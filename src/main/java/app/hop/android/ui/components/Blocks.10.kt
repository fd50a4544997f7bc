package app.hop.android.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop
import kotlin.Pair

@Composable
fun InfoSheet(title: String, bullets: List<Pair<G, String>>, onDismiss: () -> Unit) {
    val c = Hop.c
    HopSheet(onDismiss = onDismiss) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.inkTertiary),
                contentAlignment = Alignment.Center,
            ) { Glyph(G.INFO, c.white, null, 18.dp) }
            Spacer(Modifier.width(10.dp))
            SectionTitle(title)
            // Pushes the close button to the far end of the header.
            Spacer(Modifier.weight(1f))
            Box(modifier = Modifier.size(Hop.touch)
                .clickable(onClick = onDismiss, role = Role.Button, onClickLabel = tr("Zamknij"))
                .semantics { contentDescription = tr("Zamknij") },
                contentAlignment = Alignment.Center) { Glyph(G.X, c.inkSecondary, null, 16.dp) }
        }
        Spacer(Modifier.height(12.dp))
        bullets.forEach { (glyph, text) ->
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 5.dp)) {
                // Rows align to Top so wrapped text stays beside the icon. The 2dp offset lines
                // the glyph up with the first text line.
                Glyph(glyph, c.inkSecondary, null, 18.dp, modifier = Modifier.padding(top = 2.dp))
                Spacer(Modifier.width(8.dp))
                Text(text, color = c.inkSecondary, style = Hop.t.body)
            }
        }
    }
}

@Composable
fun RoundAction(
    glyph: G,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    checked: Boolean? = null,
    color: Color = Hop.c.ice,
    plain: Boolean = false,
    description: String? = null,
) {
    val c = Hop.c
    val source = remember { MutableInteractionSource() }
    val scale = rememberPressScale(source)
    val bg by animateColorAsState(
        targetValue = if (plain) {
            color
        } else {
            // Checked gets a stronger tint, and dark themes get one more step. The unchecked dark
            // tint (0.16) equals the checked light tint.
            color.copy(
                alpha = when {
                    checked == true && c.isDark -> 0.24f
                    checked == true -> 0.16f
                    c.isDark -> 0.16f
                    else -> 0.10f
                }
            )
        },
        animationSpec = tween(Hop.motion.ms(200)),
        label = "round",
    )
    // The ring fades to Transparent rather than being removed, so the 2dp border always takes up
    // space and the glyph never shifts when toggled.
    val ring by animateColorAsState(
        targetValue = if (checked == true) color else Color.Transparent,
        animationSpec = tween(Hop.motion.ms(200)),
        label = "ring",
    )
    // indication is null because press feedback is the scale read from the same interaction
    // source. Padding comes after clickable so the touch area includes it, and graphicsLayer
    // precedes clip so the clipped shape scales too.
    Column(
        modifier = modifier
            .widthIn(min = 72.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(16.dp))
            .clickable(interactionSource = source, indication = null,
                role = if (checked == null) Role.Button else Role.Switch, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Switch semantics need an on/off state, so it is set only when checked is
                // non-null, the same case that picks Role.Switch above.
                if (checked != null) stateDescription = tr(if (checked) "włączone" else "wyłączone")
                description?.let { contentDescription = it }
            }
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(bg)
                .border(2.dp, ring, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Glyph(glyph,
                if (plain) {
                    // A plain button is filled with the solid color, so the glyph needs contrast:
                    // ice gets iceInk, and every other color gets white.
                    if (color == c.ice) c.iceInk else Color.White
                } else {
                    color
                }, size = 24.dp, filled = checked == true)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = c.inkPrimary, style = Hop.t.label, textAlign = TextAlign.Center, maxLines = 2)
    }
}
