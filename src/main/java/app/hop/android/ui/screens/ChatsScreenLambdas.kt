/*
 * Holds fixed pieces of the chats list as top-level composable values: lazy-list spacers and a
 * section label, title texts, and the red background shown behind a row being swiped away. Each is
 * a top-level val, so its lambda is created once and callers get the same instance on every
 * recomposition.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

/**
 * Item-scoped, so it can be passed straight to a lazy list as its own item, giving a Space.s16
 * vertical gap.
 */
internal val chatsTopSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(Space.s16)) }

/** Background shown behind a chat row while it is swiped away for deletion. */
internal val swipeDismissContent: @Composable RowScope.() -> Unit = {
    Row(
        Modifier.fillMaxSize().background(Hop.c.red).padding(horizontal = Space.margin),
        horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically,
    ) {
        // Arrangement.End keeps the text, a 10.dp gap and the 22.dp icon together at the trailing
        // edge, white over the red fill and inset by Space.margin.
        Text(tr("Usuń"), color = Color.White, style = Hop.t.bodyStrong)
        Spacer(Modifier.width(10.dp))
        Glyph(G.TRASH, Color.White, size = 22.dp)
    }
}

internal val writeHintText: @Composable () -> Unit = { Text(tr("Napisz do…"), style = Hop.t.titleS, color = Hop.c.inkPrimary) }

/**
 * Space.s24 above and only 4.dp below keep the label closer to what follows than to what precedes
 * it, with its start inset matching Space.margin.
 */
internal val outOfRangeLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel(tr("Poza zasięgiem · wiadomość poczeka"), modifier = Modifier.padding(start = Space.margin, top = Space.s24, bottom = 4.dp)) }

internal val spacerBelowLabel: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(Space.s24)) }

internal val askForContactText: @Composable () -> Unit = { Text(tr("Prośby o kontakt"), style = Hop.t.titleS, color = Hop.c.inkPrimary) }
