package app.hop.android.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

/** Fold card "rozwijane" (zwijane-ogólne). Autonomous — expanded state
 *  (`rememberSaveable`, not hoisted). When expanded, its content
 *  is indented 60dp. */
@Composable
fun BlockFold(
    icon: G,
    title: String,
    subtitle: String? = null,
    titleColor: Color = Hop.c.inkPrimary,
    iconColor: Color = Hop.c.inkPrimary,
    defaultExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val c = Hop.c
    // saveable — the fold state survives rotation, keyed by the title.
    var expanded by rememberSaveable(title) { mutableStateOf(defaultExpanded) }
    // Collapsed points the chevron at 90°, expanded at -90°. Under reduced motion it snaps between
    // them instead of springing.
    val angle by animateFloatAsState(
        targetValue = if (expanded) -90f else 90f,
        animationSpec = if (Hop.motion.reduced) snap()
            else spring(dampingRatio = 0.7f, stiffness = 500f),
        label = "chevron"
    )
    // One interaction source feeds both the click and the press scale. With indication = null, the
    // scale is the only visual press feedback.
    val src = remember { MutableInteractionSource() }
    val pressScale = rememberPressScale(src)
    // animateContentSize animates the height change when the content appears or disappears.
    Column(
        modifier = Modifier.fillMaxWidth().animateContentSize(foldSpring())
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                .clickable(interactionSource = src, indication = null, role = Role.Button) { expanded = !expanded }
                .semantics(mergeDescendants = true) {
                    stateDescription = if (expanded) tr("rozwinięte") else tr("zwinięte")
                }
                .padding(start = 14.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BlockIcon(icon, iconColor)
            Spacer(Modifier.width(14.dp))
            Text(
                title,
                color = titleColor,
                style = Hop.t.bodyStrong,
                modifier = Modifier.weight(1f)
            )
            // The subtitle is a collapsed-only summary and is hidden once the content is shown.
            if (subtitle != null && !expanded) {
                Text(
                    subtitle,
                    color = c.inkSecondary,
                    style = Hop.t.body,
                    // up to 150dp, a single line ellipsized on overflow
                    modifier = Modifier.widthIn(max = 150.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(6.dp))
            }
            Glyph(
                G.CHEVRON, c.inkTertiary,
                modifier = Modifier.rotate(angle), sizeDp = 16.dp
            )
        }
        // Collapsing removes content from composition, so state remembered inside it is discarded.
        if (expanded) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 60.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
                content = content
            )
        }
    }
}
