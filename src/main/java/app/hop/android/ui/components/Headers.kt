package app.hop.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

/** Content shown right under a tab's root header (the partner status strip); null = none. */
val LocalUnderRootHeader: ProvidableCompositionLocal<(@Composable () -> Unit)?> = compositionLocalOf { null }

/** Thin full-width divider line. */
@Composable
fun Hairline(modifier: Modifier = Modifier, color: Color = Hop.c.lineHair) {
    Box(modifier.fillMaxWidth().height(Hop.c.hairline).background(color))
}

/** Small heading above a group of rows. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, style = Hop.t.label, color = Hop.c.inkSecondary, modifier = modifier.semantics { heading() })
}

/** Title of a tab's root screen, followed by [LocalUnderRootHeader]'s content when provided. */
@Composable
fun RootHeader(title: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            title,
            style = Hop.t.titleL,
            color = Hop.c.inkPrimary,
            modifier = Modifier
                .padding(start = Space.margin, end = Space.margin, top = Space.s16, bottom = Space.s8)
                .semantics { heading() },
        )
        LocalUnderRootHeader.current?.invoke()
    }
}

/**
 * Header of a pushed screen: the back button, an optional [leading] slot, the title [content]
 * taking the free width, and an optional [trailing] slot at the end.
 */
@Composable
fun BackHeader(
    onBack: () -> Unit,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 4.dp, end = Space.s12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTap(G.BACK, tr("Wstecz"), onBack)
        Spacer(Modifier.width(4.dp))
        leading?.invoke(this)
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) { content() }
        trailing?.invoke(this)
    }
}

/** A plain list row, tappable when [onClick] is set. */
@Composable
fun ListRow(
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    var m = modifier.fillMaxWidth().heightIn(min = 56.dp)
    if (onClick != null) m = m.clickable(role = Role.Button, onClick = onClick)
    Row(
        m.padding(horizontal = Space.margin, vertical = Space.s8),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A status line: a small glyph and the text, both in [color]. */
@Composable
fun StatusLabel(text: String, color: Color, glyph: G) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Glyph(glyph, color, size = 16.dp)
        Spacer(Modifier.width(6.dp))
        Text(text, style = Hop.t.label, color = color)
    }
}

/** A small rounded counter badge. */
@Composable
fun Pill(text: String, bg: Color, fg: Color) {
    Box(
        Modifier.heightIn(min = 16.dp).clip(RoundedCornerShape(Radius.pill)).background(bg)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = Hop.t.labelS, color = fg, maxLines = 1)
    }
}
