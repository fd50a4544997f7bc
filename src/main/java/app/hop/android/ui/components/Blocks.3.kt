package app.hop.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop

// A tappable row with an icon, a title, an optional subtitle, a trailing slot and a chevron.
@Composable
fun BlockRow(
    g: G?,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitleColor: Color = Hop.c.inkSecondary,
    iconLabel: String? = null,
    /** Override the icon tint. Defaults to inkPrimary. */
    iconTint: Color = Hop.c.inkPrimary,
    /** Override the title color. Defaults to inkPrimary. */
    titleColor: Color = Hop.c.inkPrimary,
    /** Whether to draw the trailing chevron. Defaults to `true` when [onClick]
     *  is non-null (tap affordance → chevron) and `false` otherwise (read-only
     *  informational row → no chevron). Pass `false` explicitly to suppress
     *  a chevron on a row that has a click handler. */
    showChevron: Boolean = onClick != null,
    /** When non-null, render a 8dp filled dot in this colour between the title
     *  and the subtitle. */
    dotColor: Color? = null,
    /** Optional trailing slot. When non-null, [subtitle] and the chevron are
     *  skipped and [trailing] is rendered after the title. Lets callers drop
     *  in an inline widget (Switch, status chip, …) instead of an affordance. */
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = Hop.c
    // Touch feedback: the row scales while pressed.
    val source = remember { MutableInteractionSource() }
    val pressScale = rememberPressScale(source)

    // At ≥150% accessibility font scale, stack title + value below each other
    // instead of forcing truncation side-by-side.
    val fontScale = LocalDensity.current.fontScale
    // For example, a scale of 1.3 stays side by side, while exactly 1.5 stacks.
    val stackVertical = fontScale >= 1.5f

    // graphicsLayer scales only the drawing, not the measured size, so neighbouring rows do not
    // shift while pressed.
    var rowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
    if (onClick != null) {
        // The same source feeds rememberPressScale, so taps drive the scale; indication is null
        // because that scale is the only press feedback.
        rowModifier = rowModifier.clickable(
            interactionSource = source,
            indication = null,
            role = Role.Button,
            onClick = onClick,
        )
    }
    // Without a trailing slot, merge the row's descendants so TalkBack reads
    // them as a single node.
    if (trailing == null) {
        // Merging is skipped when a trailing widget is present, so a Switch or chip keeps its own
        // focusable node and action instead of being folded into the row.
        rowModifier = rowModifier.semantics(mergeDescendants = true) {}
    }

    // Padding comes after clickable, so the padded area is part of the tap target.
    Row(
        modifier = rowModifier.padding(start = 14.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading glyph.
        BlockIcon(g, iconTint, iconLabel)
        Spacer(Modifier.width(14.dp))

        // Stacking needs a subtitle and no trailing slot; a row with a trailing widget stays side
        // by side at any font scale, and the dot is never drawn here.
        if (stackVertical && subtitle != null && trailing == null) {
            // Stacked layout: title on top, wrapped value below. Drops the
            // leading dot — the subtitle line is the value-bearing slot here.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = Hop.t.bodyStrong,
                    color = titleColor,
                )
                Text(
                    text = subtitle,
                    style = Hop.t.bodyS,
                    color = subtitleColor,
                    // No max-lines cap — at 1.5x+ scale we want the value to wrap.
                )
            }
        } else {
            // Title: a long name truncates after two lines.
            Text(
                text = title,
                style = Hop.t.bodyStrong,
                color = titleColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Trailing value — only when the caller hasn't handed us a widget.
            // The 168.dp ceiling keeps a long label from squeezing the title.
            if (trailing == null && subtitle != null) {
                // With a dot, the value block takes at most 8 + 8 + 6 + 168 = 190dp; the weighted
                // title gets the rest.
                Spacer(Modifier.width(8.dp))
                // The dot appears only next to a subtitle; dotColor without a subtitle draws
                // nothing.
                if (dotColor != null) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(dotColor),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    text = subtitle,
                    style = Hop.t.body,
                    color = subtitleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 168.dp),
                )
            }
        }

        // A trailing slot takes precedence: showChevron, subtitle and dotColor are then ignored.
        if (trailing != null) {
            trailing()
        } else if (showChevron) {
            Spacer(Modifier.width(4.dp))
            Glyph(
                g = G.CHEVRON,
                tint = c.inkTertiary,
                size = 16.dp,
            )
        }
    }
}
