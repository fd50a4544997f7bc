package app.hop.android.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop

/**
 * Radio-style row: tapping calls onClick, and the caller decides what becomes selected. The
 * subtitle is optional and is laid out differently depending on font scale.
 */
@Composable
fun BlockRadioRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = Hop.c
    // The same remembered source feeds rememberPressScale and selectable, so presses on the row
    // drive the shrink effect.
    val interaction = remember { MutableInteractionSource() }
    val scale = rememberPressScale(interaction)
    val reduced = Hop.motion.reduced
    // phase runs 0 to 1 as the dot appears. A damping ratio below 1 overshoots, so the dot briefly
    // grows past full size. Reduced motion snaps straight to the target instead.
    val phase by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = if (reduced) snap() else spring(
            dampingRatio = 0.55f,
            stiffness = 700f,
        ),
        label = "radio",
    )
    // At large font scales the subtitle is stacked below the title instead of beside it.
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer {
                // With indication = null below, this scale is the only visual press feedback.
                scaleX = scale
                scaleY = scale
            }
            .selectable(
                selected = selected,
                interactionSource = interaction,
                role = Role.RadioButton,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .border(2.dp, if (selected) c.blue else c.lineStrong, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // At phase 0 the dot is scaled to nothing and fully transparent, but it still
                // takes its 11dp. The ring never changes size.
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .graphicsLayer {
                            scaleX = phase
                            scaleY = phase
                            alpha = phase
                        }
                        .clip(CircleShape)
                        .background(c.blue)
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // Stacking only happens when there is a subtitle. Otherwise the title alone fills the row.
        if (largeFont && subtitle != null) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = Hop.t.bodyStrong,
                    color = c.inkPrimary,
                )
                Text(
                    text = subtitle,
                    style = Hop.t.bodyS,
                    color = c.inkSecondary,
                )
            }
        } else {
            Text(
                text = title,
                style = Hop.t.bodyStrong,
                color = c.inkPrimary,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            subtitle?.let {
                Spacer(Modifier.width(8.dp))
                // Capped at 168dp so a long subtitle cannot squeeze the weighted title out of the
                // row.
                Text(
                    text = it,
                    style = Hop.t.body,
                    color = c.inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 168.dp),
                )
            }
        }
    }
}
