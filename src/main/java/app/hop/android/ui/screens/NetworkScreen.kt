package app.hop.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.LinkKind
import app.hop.android.model.RingNode
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.orbit.RoutePlan
import app.hop.android.ui.orbit.RouteStep
import app.hop.android.ui.orbit.meshPeople
import app.hop.android.ui.theme.Hop

// ── Model wierszy ──

// Pełna, zgrupowana lista do odnajdywania i diagnostyki.
fun peopleOf(state: HopUiState): List<RingNode> = meshPeople(state.ring)

/**
 * A blank name falls back to the translated "hidden" label.
 */
private fun shown(n: RingNode): String = n.name.ifBlank { tr("Ukryty") }

fun networkSummary(state: HopUiState): String {
    val people = peopleOf(state)
    val nearby = people.count { it.hops == 1 }
    // Everyone not exactly one hop away counts as reached through the mesh.
    val far = people.size - nearby
    // Counted over the whole ring rather than people, so the internet part can appear even when
    // people is empty.
    val inet = state.ring.count { it.online }
    if (people.isEmpty() && inet == 0) return tr("Nikogo w pobliżu")
    return tr("{0} obok · {1} przez mesh", nearby, far) + if (inet > 0) tr(" · {0} przez internet", inet) else ""
}

fun linkName(k: LinkKind): String = when (k) {
    LinkKind.BLUETOOTH -> tr("Bluetooth LE")
    LinkKind.WIFI_LAN -> tr("Ta sama sieć Wi‑Fi")
    LinkKind.NEARBY -> tr("Nearby Connections")
    LinkKind.WIFI_AWARE -> tr("Wi‑Fi Aware")
    LinkKind.INTERNET -> tr("Internet")
}

/** Przetłumaczone „kiedy ostatnio był widziany” z milisekund (nowMs to
 *  ta sama baza). null, gdy nigdy nie widziany tym telefonem. */
fun lastSeenLabel(nowMs: Long, atMs: Long?): String? {
    if (atMs == null) return null
    // Clamped at zero so a timestamp later than nowMs reads as "just now". Integer division
    // floors: 150_000 ms gives 150 s, shown as 2 min; 7_199 s shows 1 h.
    val sec = ((nowMs - atMs) / 1_000).coerceAtLeast(0)
    return when {
        sec < 60 -> tr("widziany przed chwilą")
        sec < 3_600 -> tr("widziany {0} min temu", sec / 60)
        else -> tr("widziany {0} h temu", sec / 3_600)
    }
}

/** Pełna trasa jako jeden ciągły tekst ze strzałkami:
 *  „Ty → przekaźnik → osoba → ktoś w sieci”. Przekaźnik pogrubiony na zielono.
 *  Jeśli trasy nie znamy, przed celem stoi trójkropek zamiast strzałki. */
@Composable
private fun routeLine(plan: RoutePlan, s: String?): AnnotatedString = buildAnnotatedString {
    val c = Hop.c
    plan.steps.forEachIndexed { i, step ->
        if (i > 0) {
            // Only the separator before the target becomes an ellipsis for an unknown route;
            // separators between earlier steps stay arrows.
            withStyle(SpanStyle(c.inkTertiary)) { append(if (plan.known || step !is RouteStep.Target) "  →  " else "  ⋯  ") }
        }
        when (step) {
            RouteStep.You -> append(tr("Ty"))
            is RouteStep.Known -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(shown(step.node)) }
            is RouteStep.Anonymous -> withStyle(SpanStyle(c.inkSecondary)) {
                append(if (step.count == 1) tr("ktoś w sieci") else tr("ktoś w sieci ×{0}", step.count))
            }
            is RouteStep.Relay -> withStyle(SpanStyle(gridGreen, fontWeight = FontWeight.SemiBold)) {
                // Fallback order: the relay node's non-blank name, then s, then the generic relay
                // label.
                append(step.node?.name?.takeIf { it.isNotBlank() } ?: s ?: tr("Przekaźnik HOP"))
            }
            is RouteStep.Target -> withStyle(
                SpanStyle(
                    color = if (plan.known) c.inkPrimary else c.inkTertiary,
                    fontWeight = FontWeight.SemiBold,
                ),
            ) { append(shown(step.node)) }
        }
    }
}

/** Jedno krótkie zdanie o tym, jak wiadomość dotrze do tej osoby. */
private fun routeExplanation(n: RingNode, plan: RoutePlan): String = when {
    // Order matters. An unknown route wins over everything, online wins over hidden, and the hub
    // case must precede the plain one-hop case.
    !plan.known -> tr("Brak trasy — wiadomość poczeka i wyśle się sama.")
    n.online && n.localLinks.isNotEmpty() ->
        tr("Przez internet (przekaźnik HOP), równolegle też bezpośrednio. Przekaźnik nie widzi treści.")
    n.online -> tr("Przez internet (przekaźnik HOP). Przekaźnik nie widzi treści.")
    n.hidden -> tr("Ukrywa się przed obcymi. Możesz do niej napisać.")
    n.hops == 1 && n.hub -> tr("Most do internetu dla telefonów obok.")
    n.hops == 1 -> tr("Bezpośrednio obok Ciebie.")
    plan.viaRelay -> tr("Przez internet — po drodze widać tylko kopertę.")
    else -> tr("Telefony po drodze nie przeczytają wiadomości.")
}
