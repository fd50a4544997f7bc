package app.hop.android.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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

// The BlockNoteToggle composable: a row with an optional icon, a title, an optional
// subtitle and a switch. The whole row toggles; the switch itself is hidden from semantics.
@Composable
fun BlockNoteToggle(
    icon: IconGlyph?,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    iconColor: Color = Hop.c.inkPrimary,
    subtitleColor: Color = Hop.c.inkSecondary,
) {
    val c = Hop.c
    // One interaction source is shared by toggleable and the press scale, so pressing anywhere on
    // the row scales it; indication is null, leaving the scale as the only press feedback.
    val source = remember { MutableInteractionSource() }
    val pressScale = rememberPressScale(source)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .toggleable(
                value = checked,
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .padding(start = 14.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When disabled, the icon and title fall back to inkTertiary, but the subtitle keeps
        // subtitleColor.
        BlockIcon(icon, if (enabled) iconColor else c.inkTertiary)
        Spacer(Modifier.width(14.dp))
        // Weight 1f takes the remaining width, keeping the switch at the end.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) c.inkPrimary else c.inkTertiary,
                style = Hop.t.bodyStrong,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = subtitleColor,
                    style = Hop.t.bodyS,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Semantics are cleared here so the row's toggleable, with Role.Switch, is the only switch
        // node accessibility services see; HopToggle still gets the same onChange.
        Box(Modifier.clearAndSetSemantics {}) { HopToggle(checked, onChange, title, enabled) }
    }
}
