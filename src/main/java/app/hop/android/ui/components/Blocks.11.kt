package app.hop.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoSheet(
    title: String,
    bullets: List<Pair<G, String>>,
    onDismiss: () -> Unit,
) {
    val c = Hop.c
    // The sheet opens straight to full height, and the drag handle is replaced by a zero-size box
    // so no handle shows or takes space.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Hop.c.surface,
        shape = RoundedCornerShape(topStart = Space.s24, topEnd = Space.s24),
        dragHandle = { Box(Modifier.size(0.dp)) },
    ) {
        Text(
            title,
            color = c.inkPrimary,
            style = Hop.t.title,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(Space.s16))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // An empty list leaves the column empty, but both spacers around it still render.
            bullets.forEach { (glyph, text) ->
                Row(verticalAlignment = Alignment.Top) {
                    // Decorative icon, hidden from accessibility services
                    Box(
                        Modifier.size(32.dp).clip(CircleShape).background(c.surface2).clearAndSetSemantics { },
                        contentAlignment = Alignment.Center,
                    ) {
                        Glyph(glyph, c.inkPrimary, size = 18.dp)
                    }
                    Spacer(Modifier.width(12.dp))
                    // The weight gives the text whatever width is left after the 32dp icon and
                    // 12dp gap, so long bullets wrap instead of pushing the row wider. The top
                    // padding nudges the first line down beside the taller icon.
                    Text(text, color = c.inkPrimary, style = Hop.t.body, modifier = Modifier.weight(1f).padding(top = 5.dp))
                }
            }
        }
        Spacer(Modifier.height(Space.s20))
        // The button and a swipe or outside tap both call the same onDismiss, so the caller sees
        // no difference between them.
        PrimaryButton(tr("Rozumiem"), onDismiss, modifier = Modifier.fillMaxWidth())
    }
}
