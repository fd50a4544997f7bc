/*
 * Pill buttons and tap targets styled from Hop. PrimaryButton and SecondaryButton only pick
 * colours and pass everything to PillButton, which owns the shape, the press scaling and the click
 * handling. TextAction and IconTap are clickable boxes at least 48dp tall. Icons are drawn with
 * Glyph in the same ink as the label.
 */
package app.hop.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius

/** Filled pill button: the main action of a screen or sheet. */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: G? = null,
) {
    val c = Hop.c
    // When disabled, the ink is tertiary, the fill is surface3 and there is no border.
    val ink = if (enabled) c.iceInk else c.inkTertiary
    PillButton(label, onClick, modifier, enabled, icon, ink, if (enabled) c.ice else c.surface3, null)
}

/** Outlined pill button; [textColor] and [borderColor] tint a destructive or accented action. */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: G? = null,
    textColor: Color? = null,
    borderColor: Color? = null,
) {
    val c = Hop.c
    // Always enabled. A null colour falls back to the theme's primary ink or strong line.
    PillButton(label, onClick, modifier, true, icon, textColor ?: c.inkPrimary, Color.Transparent, borderColor ?: c.lineStrong)
}

/**
 * Shared body of both pill buttons. [fill] is the background, and a non-null [border] adds an
 * outline.
 */
@Composable
private fun PillButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    icon: G?,
    ink: Color,
    fill: Color,
    border: Color?,
) {
    val shape = RoundedCornerShape(Radius.pill)
    // Remembered, so the same source survives recomposition. clickable reports presses to it, and
    // rememberPressScale reads from it.
    val source = remember { MutableInteractionSource() }
    val scale = rememberPressScale(source)
    // The order matters. Scaling comes before clip and background, so the whole pill shrinks as
    // one, and the clip keeps the fill inside the rounded shape.
    var m = modifier
        .heightIn(min = 52.dp)
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clip(shape)
        .background(fill, shape)
    // The outline width comes from the theme's outline value.
    if (border != null) m = m.border(Hop.c.outline, border, shape)
    // With indication = null there is no ripple, so the press scale is the only touch feedback.
    // The padding comes after clickable, so the padded area can be tapped too.
    Row(
        m.clickable(interactionSource = source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Glyph(icon, ink, size = 18.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(label, style = Hop.t.button, color = ink, textAlign = TextAlign.Center)
    }
}

/** A text-only action (link style) with a 48dp tall tap target. */
@Composable
fun TextAction(
    label: String,
    onClick: () -> Unit,
    color: Color = Hop.c.blue,
    style: TextStyle = Hop.t.label,
    modifier: Modifier = Modifier,
) {
    // The clip comes before clickable, so the pressed highlight stays inside the rounded corners.
    // The 48dp minimum height makes the tap target taller than the text.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(Radius.xs))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = style, color = color)
    }
}

/** A glyph in a 48dp round tap target, announced by [contentDescription]. */
@Composable
fun IconTap(
    glyph: G,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color = Hop.c.inkPrimary,
    modifier: Modifier = Modifier,
) {
    // The Glyph inside gets no description, so only this box's semantics announce the control, and
    // it is announced once.
    Box(
        modifier
            .size(48.dp)
            .clip(RoundedCornerShape(Radius.pill))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Glyph(glyph, tint, size = 24.dp)
    }
}
