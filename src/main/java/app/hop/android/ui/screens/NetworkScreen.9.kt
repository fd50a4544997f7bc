package app.hop.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.RingNode
import app.hop.android.ui.components.GridGreen
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.rememberPressScale
import app.hop.android.ui.theme.Hop

@Composable
private fun PersonRow(n: RingNode, via: (String) -> String?, onClick: () -> Unit) {
    val c = Hop.c
    // Subtitle describing how the node is reached.
    val sub = when {
        // Branch order sets priority: an online node always gets the online text whatever its hop
        // count, and a one-hop hub shows the hub text even when verified.
        n.online -> buildAnnotatedString {
            withStyle(SpanStyle(color = GridGreen)) { append(tr("online przez internet")) }
            if (n.localLinks.isNotEmpty()) append(tr(" · też obok"))
        }
        n.hops == 1 && n.hub -> buildAnnotatedString {
            append(tr("obok · ")); withStyle(SpanStyle(color = GridGreen)) { append(tr("most do internetu")) }
        }
        n.hops == 1 && n.verified -> buildAnnotatedString {
            append(tr("Zweryfikowany · ")); withStyle(SpanStyle(color = c.cyan)) { append(tr("obok")) }
        }
        n.hops == 1 -> buildAnnotatedString { withStyle(SpanStyle(color = c.cyan)) { append(tr("obok")) } }
        else -> buildAnnotatedString {
            // Only this fallback branch shows the hop count, so it covers zero hops as well as two
            // or more.
            append("${n.hops} hop")
            // The segment is dropped when n.via is null or the via lookup returns null for it.
            n.via?.let(via)?.let { append(tr(" · przez {0}", it)) }
            if (n.hub) { append(" · "); withStyle(SpanStyle(color = GridGreen)) { append("most") } }
        }
    }
    // The same source drives both the press scale and the click; with indication null, the scale
    // is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val scale = rememberPressScale(source)
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {}.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NodeAvatar(shown(n), 36.dp, verified = n.verified, offline = !n.verified)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(shown(n), style = Hop.t.bodyStrong,
                 color = if (n.hidden) c.inkSecondary else c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, style = Hop.t.bodyS, color = c.inkSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The status line appears only when status is non-null.
            n.status?.let { Text("„$it”", style = Hop.t.labelS, color = c.inkTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
