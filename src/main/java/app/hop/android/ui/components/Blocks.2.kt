package app.hop.android.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

/** Block container: an optional heading above a rounded, bordered column that animates its size. */
@Composable
fun Block(
    title: String?,
    modifier: Modifier = Modifier,
    padding: Dp = Space.s16,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.m)
    // The horizontal padding insets both the heading and the surface.
    Column(modifier.fillMaxWidth().padding(horizontal = padding)) {
        // A null title leaves no heading row. When shown, the title is marked as a heading for
        // accessibility navigation.
        if (title != null) {
            Text(
                text = title,
                color = c.inkSecondary,
                style = Hop.t.label,
                modifier = Modifier
                    .padding(start = Space.s8, bottom = Space.s8)
                    .semantics { heading() },
            )
        }
        // Clipping comes first so children are cut to the rounded corners. animateContentSize is
        // innermost, so the background and border track the animated size as content grows or
        // shrinks.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.surface1, shape)
                .border(c.hairline, c.lineHair, shape)
                .animateContentSize(animationSpec = foldSpring()),
            content = content,
        )
    }
}

/** Inset divider inside a block. */
@Composable
fun BlockDivider() {
    Hairline(modifier = Modifier.padding(start = 60.dp))
}

/** Rounded 32dp icon tile showing a glyph, or else a short text. */
@Composable
fun BlockIcon(g: G?, tint: Color = Hop.c.inkPrimary, symText: String? = null) {
    val c = Hop.c
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2),
        contentAlignment = Alignment.Center,
    ) {
        // When both a glyph and symText are given, the glyph wins. With neither, the tile stays
        // empty.
        when {
            g != null -> Glyph(g, color = tint, sizeDp = 18.dp)
            symText != null -> Text(symText, color = tint, maxLines = 1, style = Hop.t.label)
        }
    }
}
