package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.LinkKind
import app.hop.android.model.RingNode
import app.hop.android.ui.components.G
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.orbit.RoutePlan
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space

// Content of the person card: header, link summary, status, message route and the write button.
@Composable
private fun PersonCardBody(
    n: RingNode,
    plan: RoutePlan,
    s: HopColors,
    origin: String,
    state: HopUiState,
    onWrite: () -> Unit,
    onClose: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Pending is always the inverse of verified.
        NodeAvatar(shown(n), 44.dp, verified = n.verified, pending = !n.verified)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
            Text(shown(n), style = Hop.t.titleS, color = s.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = when {
                    // Verified is checked before hidden, so a verified node that is also hidden
                    // still reads as verified.
                    n.verified -> tr("Znajomy · zweryfikowany")
                    n.hidden -> tr("Obcy · ukrywa się")
                    else -> tr("Obcy · niezweryfikowany")
                },
                style = Hop.t.label,
                color = when {
                    // Online takes the colour ahead of verified.
                    n.online -> gridGreen
                    n.verified -> s.cyan
                    else -> s.inkSecondary
                },
            )
        }
        IconTap(G.CLOSE, tr("Zamknij"), onClose, color = s.inkSecondary)
    }
    Spacer(Modifier.height(Space.s8))

    val line = buildList {
        add(when {
            // An unknown route wins over online, and online wins over the hop count, so an
            // unreachable node never shows as online.
            !plan.known -> tr("poza zasięgiem")
            n.online -> tr("przez internet")
            n.hops == 1 -> tr("obok")
            else -> tr("{0} hop", n.hops)
        })
        // Link kinds are listed only for a known, direct route that is not online. Filtering
        // LinkKind.entries keeps enum order, so the text stays stable whatever order firstHop
        // holds.
        if (plan.known && n.firstHop.isNotEmpty() && n.hops <= 1 && !n.online)
            add(LinkKind.entries.filter { it in n.firstHop }.joinToString(" + ") { linkName(it) })
        if (n.online && n.localLinks.isNotEmpty())
            // For an online node, nearby links are added as a separate item.
            add(tr("też obok: {0}", LinkKind.entries.filter { it in n.localLinks }.joinToString(" + ") { linkName(it) }))
        // nowSec is in seconds and lastSeenMs in milliseconds, so now is scaled first: 1_700 s
        // becomes 1_700_000 ms. A null label adds nothing.
        lastSeenLabel(state.nowSec * 1000, n.lastSeenMs)?.let { add(it) }
    }.joinToString("  ·  ")
    Text(line, style = Hop.t.bodyS, color = s.inkSecondary, modifier = Modifier.padding(end = 14.dp))

    n.status?.let {
        Spacer(Modifier.height(Space.s8))
        Text(
            "„$it”", style = Hop.t.body, color = s.inkPrimary, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 14.dp),
        )
    }

    Spacer(Modifier.height(Space.s12))
    // Computed once so the visible route and its spoken description match.
    val route = routeLine(plan, origin)
    Column(
        Modifier.padding(end = 14.dp)
            .semantics(mergeDescendants = true) {
                // Arrows and ellipses read badly aloud, so they become commas.
                contentDescription = tr(
                    "Trasa wiadomości: {0}",
                    route.text.replace("→", ",").replace("⋯", ","),
                )
            },
    ) {
        Text(
            route, style = Hop.t.body, color = s.inkPrimary,
        )
        Spacer(Modifier.height(4.dp))
        // Amber marks an unknown route.
        Text(
            routeExplanation(n, plan), style = Hop.t.bodyS,
            color = if (plan.known) s.inkSecondary else s.amber,
        )
    }

    Spacer(Modifier.height(Space.s16))
    PrimaryButton(
        tr("Napisz"), onClick = onWrite,
        modifier = Modifier.fillMaxWidth().padding(end = 14.dp),
    )
}
