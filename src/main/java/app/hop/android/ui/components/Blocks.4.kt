package app.hop.android.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop

@Composable
fun BlockToggleRow(
    glyph: IconGlyph?,
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    color: Color = Hop.c.inkPrimary,
) {
    val c = Hop.c
    // Only the whole-row tap press-scales (press feedback); the inner switch tracks
    // `checked` directly via HopToggle — the row is `toggleable` (Role.Switch).
    val source = remember { MutableInteractionSource() }
    // The same source instance is passed to toggleable below; a separate one would leave the scale
    // blind to row presses. With indication null, this scale is the only press feedback.
    val scale = rememberPressScale(source)
    // Padding comes after toggleable, so the padded edges are tappable too. The 56dp minimum keeps
    // the tap target tall even with a short title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .toggleable(
                value = checked,
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .padding(start = 14.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlockIcon(glyph = glyph, color = color)
        Spacer(Modifier.width(14.dp))
        // Weight 1f pushes the switch to the end. The title ignores `color`, which only tints the
        // icon, and greys out when disabled.
        Text(title, modifier = Modifier.weight(1f), color = if (enabled) c.inkPrimary else c.inkTertiary, style = Hop.t.bodyStrong)
        // Tapping the switch itself calls the same onChange as the row.
        Box(
            // The row carries the Switch semantics; the switch's own semantics are
            // cleared so it isn't announced a second time.
            modifier = Modifier.clearAndSetSemantics { },
            contentAlignment = Alignment.TopStart,
        ) { HopToggle(checked = checked, onChange = onChange, contentDescription = title, enabled = enabled) }
    }
}
