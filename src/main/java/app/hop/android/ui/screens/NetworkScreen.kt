/*
 * Builds the network screen: a one-line summary, a toggle between a 3D orbit map and a grouped
 * list of people, and a bottom card that explains how a message would reach the selected node.
 * Data flows one way: HopUiState.ring is grouped by peopleOf, laid out by layoutOrbit and routed
 * by buildRoute. The screen itself keeps only the view toggle, the selected key and the last node
 * that was shown. Both views write the same selected key, and NodeCardContent then picks RelayCard
 * or PersonCard. Closing the card or starting a message clears the key, so the card animates out
 * while still showing the cached node.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.InternetMode
import app.hop.android.model.HopController
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.restAfter
import app.hop.android.ui.orbit.OrbitLayout
import app.hop.android.ui.orbit.OrbitView
import app.hop.android.ui.orbit.buildRoute
import app.hop.android.ui.orbit.layoutOrbit
import app.hop.android.ui.theme.Space
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import app.hop.android.ui.orbit.OrbitPalette
import app.hop.android.ui.theme.Radius
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import app.hop.android.ui.components.G
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.components.Glyph
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.semantics.Role
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.staggerIn
import kotlin.comparisons.compareBy
import app.hop.android.ui.components.BlockDivider
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.graphics.graphicsLayer
import app.hop.android.ui.components.rememberPressScale

// ── Model wierszy ──

// Pełna, zgrupowana lista do odnajdywania i diagnostyki.
fun peopleOf(state: HopUiState): List<RingNode> = meshPeople(state.ring)

/**
 * Blank names fall back to the translated hidden label, so avatars, rows and route text never show
 * an empty name.
 */
private fun shown(n: RingNode): String = n.name.ifBlank { tr("Ukryty") }

/**
 * Direct neighbours are people at exactly one hop, and every other grouped person counts as mesh.
 * Online nodes are counted over the whole ring rather than over peopleOf. For example, 2 people at
 * one hop, 3 further away and 3 online give the nearby/mesh sentence with 2 and 3 plus the
 * internet part with 3.
 */
fun networkSummary(state: HopUiState): String {
    val people = peopleOf(state)
    val nearby = people.count { it.hops == 1 }
    val far = people.size - nearby
    val inet = state.ring.count { it.online }
    // The nobody-nearby text is returned only when there are no people and no online nodes at all.
    if (people.isEmpty() && inet == 0) return tr("Nikogo w pobliżu")
    // The internet part is added only when inet > 0; otherwise an empty string is appended and the
    // sentence ends after the mesh count.
    return tr("{0} obok · {1} przez mesh", nearby, far) + if (inet > 0) tr(" · {0} przez internet", inet) else ""
}

/**
 * The when is an exhaustive expression over LinkKind, so a new kind fails to compile until it gets
 * a label here.
 */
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
    // Integer division floors to whole seconds, and coerceAtLeast(0) turns a timestamp later than
    // nowMs into 0, which reads as just now.
    val sec = ((nowMs - atMs) / 1_000).coerceAtLeast(0)
    // Under 60 s reads as just now, under 3600 s as whole minutes, and anything else as whole
    // hours. For example, 7,250,000 ms gives sec 7250 and 7250 / 3600 = 2 hours, while 3599 s
    // gives 59 minutes.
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
private fun routeLine(plan: RoutePlan, relayName: String?): AnnotatedString = buildAnnotatedString {
    val c = Hop.c
    // A separator goes before every step except the first, so n steps produce n − 1 separators.
    plan.steps.forEachIndexed { i, step ->
        if (i > 0) {
            // When the route is unknown, only the gap in front of the Target step becomes an
            // ellipsis and all other gaps keep the arrow. For example, [You, Target] with known =
            // false renders as "Ty ⋯ name".
            withStyle(SpanStyle(c.inkTertiary)) { append(if (plan.known || step !is RouteStep.Target) "  →  " else "  ⋯  ") }
        }
        // Each step kind gets its own style: Known in semibold, Anonymous in secondary ink, Relay
        // in green semibold, and Target in primary or tertiary ink depending on plan.known.
        when (step) {
            RouteStep.You -> append(tr("Ty"))
            is RouteStep.Known -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(shown(step.node)) }
            is RouteStep.Anonymous -> withStyle(SpanStyle(c.inkSecondary)) {
                // A count of 1 prints the plain label; any other count, such as 3, prints the
                // label with ×3.
                append(if (step.count == 1) tr("ktoś w sieci") else tr("ktoś w sieci ×{0}", step.count))
            }
            is RouteStep.Relay -> withStyle(SpanStyle(gridGreen, fontWeight = FontWeight.SemiBold)) {
                // Fallback order: the relay node's non-blank name, then relayName, then the generic
                // relay label.
                append(step.node?.name?.takeIf { it.isNotBlank() } ?: relayName ?: tr("Przekaźnik HOP"))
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
    // Branches are tested in order and the first match wins. An unknown plan overrides everything
    // else, and an online node is described as internet-routed even if it is hidden or one hop
    // away.
    !plan.known -> tr("Brak trasy — wiadomość poczeka i wyśle się sama.")
    n.online && n.localLinks.isNotEmpty() ->
        tr("Przez internet (przekaźnik HOP), równolegle też bezpośrednio. Przekaźnik nie widzi treści.")
    n.online -> tr("Przez internet (przekaźnik HOP). Przekaźnik nie widzi treści.")
    n.hidden -> tr("Ukrywa się przed obcymi. Możesz do niej napisać.")
    // A one-hop hub reaches this bridge text only after the online and hidden checks have failed.
    n.hops == 1 && n.hub -> tr("Most do internetu dla telefonów obok.")
    n.hops == 1 -> tr("Bezpośrednio obok Ciebie.")
    // viaRelay is consulted only for nodes that are neither online, hidden nor direct neighbours.
    plan.viaRelay -> tr("Przez internet — po drodze widać tylko kopertę.")
    else -> tr("Telefony po drodze nie przeczytają wiadomości.")
}

@Composable
fun NetworkScreen(
    state: HopUiState,
    controller: HopController,
    onBack: () -> Unit,
    onWrite: (String) -> Unit,
    initialSelected: String? = null,
) {
    val c = Hop.c
    val ctx = LocalContext.current
    // Touch exploration is read once for the lifetime of this composition, so switching TalkBack
    // on or off while the screen is open does not change the starting view. A missing
    // AccessibilityManager counts as off.
    val touchExplore = remember {
        val am = ctx.getSystemService(android.view.accessibility.AccessibilityManager::class.java)
        am?.isTouchExplorationEnabled == true
    }
    val isInternet = initialSelected == "@internet"
    // TalkBack-first: jeśli włączony eksplorator dotyku, zaczynamy w widoku listy.
    // Widok 3D jest jednym przełącznikiem, nie przymusem.
    val useList = rememberSaveable { mutableStateOf(touchExplore || isInternet) }
    val selected = rememberSaveable { mutableStateOf(if (isInternet) null else initialSelected) }
    // Ostatnio wybrany węzeł — żeby karta trzymała treść podczas zamykania.
    val closing: MutableState<RingNode?> = remember { mutableStateOf(null) }

    // The key is looked up in the current ring on every recomposition. A node that has left the
    // ring therefore resolves to null here even though its key is still selected.
    val selectedNode: RingNode? = selected.value?.let { k -> state.ring.firstOrNull { it.key == k } }
    // After each composition that resolves a node, that node is cached in closing. The cache keeps
    // holding it after the selection is cleared.
    androidx.compose.runtime.LaunchedEffect(selectedNode) {
        if (selectedNode != null) closing.value = selectedNode
    }
    // The card uses the live node when it resolves and otherwise falls back to the cached one. The
    // key check stops a node cached for an earlier selection from appearing under a new key.
    val cardNode: RingNode? = selectedNode ?: closing.value?.takeIf { it.key == selected.value }
    // When a key is set but neither the ring nor the cache can supply a node, the selection is
    // cleared. For example, preselecting a key that is not in the ring ends with selected null
    // after the first run of this effect.
    androidx.compose.runtime.LaunchedEffect(selected.value, cardNode) {
        if (selected.value != null && cardNode == null) selected.value = null
    }

    // No route is built for a relay node, because RelayCard takes no plan. When the node is not
    // resolved, buildRoute still receives the key with a null node.
    val plan: RoutePlan? = selected.value
        ?.takeIf { cardNode == null || !cardNode.relay }
        ?.let { buildRoute(it, state.ring, cardNode) }
    // Strefa internetu istnieje tylko, gdy jesteśmy w sieci albo ktoś
    // w pierścieniu jest przekaźnikiem.
    val withWeb = state.grid.onGrid || state.ring.any { it.relay }

    // Układ orbity przeliczany tylko, gdy zmienia się topologia pierścienia
    // albo obecność internetu.
    val topoItems = state.ring.map {
        // Each node is projected onto the fields that feed the orbit layout, and the resulting
        // list serves as the remember key below.
        Topology(
            key = it.key,
            hops = it.hops,
            via = it.via,
            verified = it.verified,
            hub = it.hub,
            relay = it.relay,
            viaInternet = it.viaInternet,
            online = it.online,
            alsoLocal = it.localLinks.isNotEmpty(),
        )
    }
    // layoutOrbit reads the full ring, but the cached result is replaced only when topoItems or
    // withWeb compare unequal to their previous values.
    val layout: OrbitLayout = remember(topoItems, withWeb) {
        layoutOrbit(state.ring, withWeb)
    }
    val summary = networkSummary(state)

    // List mode paints the base background; 3D mode stays transparent so whatever is drawn behind
    // the screen shows through.
    Column(Modifier.fillMaxSize().background(if (useList.value) c.bgBase else Color.Transparent)) {
        BackHeader(
            onBack = onBack,
            // Przełącznik widoku: lista albo 3D.
            leading = {
                TextAction(if (useList.value) tr("Widok 3D") else tr("Lista"),
                    onClick = { useList.value = !useList.value }, color = c.cyan,
                    style = Hop.t.bodyStrong)
                Spacer(Modifier.width(12.dp))
            },
            trailing = {
                Text(tr("Sieć"), color = c.inkPrimary, style = Hop.t.titleS)
            },
        )
        // Jedno zwięzłe zdanie o stanie sieci.
        Text(
            summary,
            color = c.inkSecondary,
            style = Hop.t.body,
            modifier = Modifier
                .padding(horizontal = Space.margin)
                .padding(bottom = 6.dp)
                // Streszczenie sieci zmienia się na żywo — TalkBack ma to ogłaszać.
                .semantics { liveRegion = LiveRegionMode.Polite },
        )

        // Weight 1 gives this box all the height left under the header and summary. The active
        // view and the card overlay share it, with the card bottom-aligned on top of either view.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (useList.value) {
                // Tapping a row only sets the key. The list stays in place and the card slides
                // over it.
                NetworkList(state, onSelect = { selected.value = it })
            } else {
                // internetOn is true only for InternetMode.ALWAYS, and relayConnecting is true
                // while on the grid but not yet connected.
                OrbitView(
                    layout = layout,
                    ring = state.ring,
                    selected = selected.value,
                    plan = plan,
                    internetOn = state.grid.mode == InternetMode.ALWAYS,
                    relayConnecting = state.grid.onGrid && !state.grid.connected,
                    onSelect = { selected.value = it },
                    description = tr("Mapa sieci 3D: {0}. Przełącz na listę, aby przeglądać osoby.", summary),
                    modifier = Modifier.fillMaxSize(),
                )
                // The legend is pinned top-left and the overflow count top-right, both drawn over
                // the orbit.
                Legend(state, Modifier.align(Alignment.TopStart)
                    .padding(Space.margin, 4.dp))
                if (layout.overflow > 0) {
                    // Układ policzył węzły, które się nie zmieściły — pokazujemy ich liczbę.
                    Text(
                        tr("+{0} więcej w sieci", layout.overflow),
                        color = c.inkSecondary,
                        style = Hop.t.labelS,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(horizontal = Space.margin, vertical = 6.dp),
                    )
                }
                // Hints appear only while nothing is selected, so they are never covered by the
                // card.
                if (selected.value == null) {
                    val peopleOnView = peopleOf(state)
                    Column(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                            .padding(horizontal = Space.margin, vertical = Space.s16),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Nikogo w zasięgu ani online: jedna wskazówka, co stanie się
                        // z wiadomościami.
                        if (peopleOnView.isEmpty() && state.ring.none { it.online }) {
                            // With nobody around, a relay in the ring switches the hint from
                            // waiting to sending through the internet.
                            val hint = if (state.ring.any { it.relay })
                                tr("Wiadomości do kontaktów mogą iść przez internet.")
                            else
                                tr("Wiadomości poczekają i wyślą się same.")
                            Text(hint,
                                color = c.inkSecondary, style = Hop.t.body,
                                textAlign = TextAlign.Center)
                            Spacer(Modifier.height(Space.s8))
                        }
                        if (peopleOnView.isNotEmpty()) {
                            Text(tr("Stuknij osobę, aby zobaczyć trasę"),
                                color = c.inkTertiary, style = Hop.t.labelS,
                                textAlign = TextAlign.Center,
                                // Wskazówka tylko wizualna — ukryta przed czytnikiem ekranu.
                                modifier = Modifier.restAfter().clearAndSetSemantics {})
                        }
                    }
                }
            }

            // While cardNode is null the overlay keeps its content composed for the exit
            // animation. During that time NodeCardContent receives null and falls back to closing,
            // which still holds the last node.
            CardOverlay(visible = cardNode != null,
                modifier = Modifier.align(Alignment.BottomCenter)) {
                NodeCardContent(cardNode, state, closing, plan, onWrite, selected)
            }
        }
    }
}

private fun networkScreenKey(state: MutableState<String?>): String? = state.value

private fun networkScreenNode(state: MutableState<RingNode?>): RingNode? = state.value

private fun networkScreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setNetworkScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Shows the relay or person card for the target node, falling back to the last shown node. */
@Composable
private fun NodeCardContent(
    target: RingNode?,
    state: HopUiState,
    shown: MutableState<RingNode?>,
    plan: RoutePlan?,
    onOpenTalk: (String) -> Unit,
    selectedKey: MutableState<String?>,
) {
    // Uses the live target first, then the cached node while the card animates out. If both are
    // null, nothing is drawn.
    val node = target ?: shown.value ?: return
    // Relay nodes get RelayCard with no route. Other nodes get PersonCard, using RoutePlan.none
    // when no plan exists, for example during the exit animation after the selection was cleared.
    if (node.relay) {
        RelayCard(state, node) { selectedKey.value = null }
    } else {
        PersonCard(
            state,
            node,
            plan ?: RoutePlan.none(node),
            { selectedKey.value = null },
            {
                // Clearing the key before opening the conversation starts the card's exit
                // animation, and the selection stays empty afterwards.
                selectedKey.value = null
                onOpenTalk(node.key)
            },
        )
    }
}

@Composable
private fun CardOverlay(
    visible: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // The card slides up from half its own height while fading in, and exit reverses both. Enter
    // uses a 320 ms slide with a 220 ms fade, exit a 220 ms slide with a 180 ms fade, each passed
    // through Hop.motion.ms.
    val enter = slideInVertically(tween(Hop.motion.ms(320)), initialOffsetY = { it / 2 }) + fadeIn(tween(Hop.motion.ms(220)))
    val exit = slideOutVertically(tween(Hop.motion.ms(220)), targetOffsetY = { it / 2 }) + fadeOut(tween(Hop.motion.ms(180)))
    AnimatedVisibility(visible = visible, modifier = modifier, enter = enter, exit = exit) {
        content()
    }
}

// Horizontally scrollable legend of the link kinds used by direct peers,
// plus the internet link when any node on the ring is a relay or online.
@Composable
private fun Legend(state: HopUiState, modifier: Modifier) {
    val c = Hop.c
    // The palette is rebuilt only when the theme colour object changes.
    val palette = remember(c) { OrbitPalette(c, false) }
    // LinkKind.primary picks one kind from each direct neighbour's firstHop set. mapNotNull drops
    // the neighbours for which it returns null.
    val kinds = peopleOf(state).filter { it.hops == 1 }.mapNotNull { LinkKind.primary(it.firstHop) }
    val showWan = state.ring.any { it.relay || it.online }
    // Merging into a set removes duplicates. For example, three Bluetooth neighbours and one
    // online node give {BLUETOOTH, INTERNET}.
    val active = (kinds + listOfNotNull(if (showWan) LinkKind.INTERNET else null)).toSet()
    // An empty set draws nothing, not even an empty scrolling row.
    if (active.isEmpty()) return
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Iterating LinkKind.entries instead of the set keeps entries in enum declaration order,
        // so they do not move between recompositions.
        LinkKind.entries.filter { it in active }.forEach { k ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each swatch takes its colour from palette.link, the same colour lookup the orbit
                // palette provides for that link kind.
                Box(Modifier.size(14.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(palette.link(k)))
                Spacer(Modifier.width(5.dp))
                Text(linkName(k), style = Hop.t.labelS, color = c.inkSecondary, maxLines = 1)
            }
        }
    }
}

/**
 * A card with the theme's surface/hairline/radius.
 */
@Composable
private fun CardShell(content: @Composable () -> Unit) {
    // Clip and border share one Radius.m shape. The inner end padding is only 6 dp, so the close
    // icon sits near the edge, while text rows add their own 14 dp end padding.
    val c = Hop.c
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(Radius.m))
            .background(c.surface1)
            .border(c.hairline, c.lineHair, RoundedCornerShape(Radius.m))
            .padding(start = Space.margin, top = 10.dp, end = 6.dp, bottom = Space.s16),
        Arrangement.Top, Alignment.Start,
    ) { content() }
}

@Composable
private fun PersonCard(
    state: HopUiState,
    node: RingNode,
    plan: RoutePlan,
    onClose: () -> Unit,
    onWrite: () -> Unit,
) {
    val c = Hop.c
    // The first relay in the ring names the relay step of the route line; relayName is null only
    // when the ring has no relay.
    val relayName = state.ring.firstOrNull { it.relay }?.name
    CardShell { PersonCardBody(node, plan, c, relayName, state, onWrite, onClose) }
}

// Content of the person card: header, link summary, status, message route and the write button.
@Composable
private fun PersonCardBody(
    n: RingNode,
    plan: RoutePlan,
    c: HopColors,
    relayName: String?,
    state: HopUiState,
    onWrite: () -> Unit,
    onClose: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // pending is simply the inverse of verified, so every unverified node is drawn as pending.
        NodeAvatar(shown(n), 44.dp, verified = n.verified, pending = !n.verified)
        Spacer(Modifier.width(12.dp))
        // mergeDescendants lets TalkBack read the name and the relationship line as a single item.
        Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
            Text(shown(n), style = Hop.t.titleS, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = when {
                    // verified is checked before hidden, so a verified node that hides still reads
                    // as a verified friend.
                    n.verified -> tr("Znajomy · zweryfikowany")
                    n.hidden -> tr("Obcy · ukrywa się")
                    else -> tr("Obcy · niezweryfikowany")
                },
                style = Hop.t.label,
                color = when {
                    // Online wins the colour choice, so a verified online node shows green rather
                    // than cyan.
                    n.online -> gridGreen
                    n.verified -> c.cyan
                    else -> c.inkSecondary
                },
            )
        }
        IconTap(G.CLOSE, tr("Zamknij"), onClose, tint = c.inkSecondary)
    }
    Spacer(Modifier.height(Space.s8))

    // Builds the detail line from up to four parts joined by a spaced middle dot. For example, a
    // known direct Bluetooth neighbour seen 2 min ago gives the nearby text, "Bluetooth LE" and
    // the minutes label.
    val line = buildList {
        // Reach is decided by plan.known first, then online, then hop count; 3 hops prints "3
        // hop".
        add(when {
            !plan.known -> tr("poza zasięgiem")
            n.online -> tr("przez internet")
            n.hops == 1 -> tr("obok")
            else -> tr("{0} hop", n.hops)
        })
        // Link names are added only for known, offline routes with hops ≤ 1. They follow LinkKind
        // declaration order, not the set's order.
        if (plan.known && n.firstHop.isNotEmpty() && n.hops <= 1 && !n.online)
            add(LinkKind.entries.filter { it in n.firstHop }.joinToString(" + ") { linkName(it) })
        // An online node that is also reachable nearby lists those local links instead.
        if (n.online && n.localLinks.isNotEmpty())
            add(tr("też obok: {0}", LinkKind.entries.filter { it in n.localLinks }.joinToString(" + ") { linkName(it) }))
        // nowSec is in seconds, so multiplying by 1000 puts it on the same millisecond base as
        // lastSeenMs. A null lastSeenMs adds nothing.
        lastSeenLabel(state.nowSec * 1000, n.lastSeenMs)?.let { add(it) }
    }.joinToString("  ·  ")
    Text(line, style = Hop.t.bodyS, color = c.inkSecondary, modifier = Modifier.padding(end = 14.dp))

    // The status is shown in quotes and clipped to two lines.
    n.status?.let {
        Spacer(Modifier.height(Space.s8))
        Text(
            "„$it”", style = Hop.t.body, color = c.inkPrimary, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 14.dp),
        )
    }

    Spacer(Modifier.height(Space.s12))
    // The route text is built once and used both for the visible line and for the spoken
    // description below.
    val route = routeLine(plan, relayName)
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
            route, style = Hop.t.body, color = c.inkPrimary,
        )
        Spacer(Modifier.height(4.dp))
        // The explanation turns amber when no route is known.
        Text(
            routeExplanation(n, plan), style = Hop.t.bodyS,
            color = if (plan.known) c.inkSecondary else c.amber,
        )
    }

    Spacer(Modifier.height(Space.s16))
    PrimaryButton(
        tr("Napisz"), onClick = onWrite,
        modifier = Modifier.fillMaxWidth().padding(end = 14.dp),
    )
}

// Card for a selected relay node: lock badge, name, connection state and a close button.
@Composable
private fun RelayCard(state: HopUiState, node: RingNode, onClose: () -> Unit) = with(Hop.c) {
    // The connection text depends only on state.grid.connected, not on which relay node was
    // tapped.
    CardShell {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(gridGreen), Alignment.Center) {
                Glyph(G.LOCK, Color.White, size = 20.dp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank relay name falls back to the generic relay label.
                Text(node.name.ifBlank { tr("Przekaźnik HOP") }, style = Hop.t.titleS, color = inkPrimary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (state.grid.connected) tr("połączony") else tr("łączę…"),
                    style = Hop.t.label, color = if (state.grid.connected) gridGreen else inkSecondary)
            }
            IconTap(G.CLOSE, tr("Zamknij"), tint = inkSecondary, onClick = onClose)
        }
        Spacer(Modifier.height(Space.s8))
        Text(tr("Przekaźnik przenosi tylko zaszyfrowane koperty — nie może ich przeczytać."),
            style = Hop.t.body, color = inkSecondary, modifier = Modifier.padding(end = 14.dp))
    }
}

/**
 * Verified nodes show their own name as is; all others go through shown, which swaps a blank name
 * for the hidden label.
 */
fun RingNode.showName() = if (verified) name else shown(this)

@Composable
private fun NetworkList(state: HopUiState, onSelect: (String) -> Unit) {
    val c = Hop.c
    val people = peopleOf(state)
    // compareBy puts false before true, so !verified lists verified neighbours first, then sorts
    // by name. Mesh people are sorted by hop count and then by name.
    val nearby = people.filter { it.hops == 1 }.sortedWith(compareBy({ !it.verified }, { it.name }))
    val mesh = people.filter { it.hops > 1 }.sortedWith(compareBy({ it.hops }, { it.name }))
    // The internet group is taken from the whole ring, not from peopleOf, and is sorted by name
    // only.
    val online = state.ring.filter { it.online }.sortedBy { it.name }
    val relay = state.ring.firstOrNull { it.relay }
    // resolve turns a via key into a display name for mesh rows and is rebuilt when state changes.
    // An unknown key gives null, and the row then omits the "via" part.
    val resolve = remember(state) { { key: String -> state.ring.firstOrNull { it.key == key }?.let { shown(it) } } }
    // Entrances.first is read once for this composition's lifetime, and its result is passed to
    // every staggerIn as the animation flag.
    val fresh = remember { Entrances.first("network-list") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = Space.s8),
        horizontalAlignment = Alignment.Start,
    ) {
        // With nobody in the groups, the same relay-based hint as on the map is shown.
        if (people.isEmpty()) {
            Text(if (relay != null) tr("Wiadomości do kontaktów mogą iść przez internet.") else tr("Wiadomości poczekają i wyślą się same."),
                style = Hop.t.body, color = c.inkSecondary, modifier = Modifier.padding(horizontal = Space.margin, vertical = Space.s8))
        }

        // Running index for the staggered entrance of each block.
        var idx = 0

        // idx is a plain local reset on each recomposition. Empty groups return before it is
        // incremented, so visible blocks get consecutive stagger slots; with no mesh people, for
        // example, the internet group takes slot 1.
        @Composable
        fun section(title: String, nodes: List<RingNode>) {
            if (nodes.isEmpty()) return
            Block(title, Modifier.padding(top = Space.s16).staggerIn(idx++, fresh)) {
                nodes.forEach { n -> PersonRow(n, resolve) { onSelect(n.key) } }
            }
        }

        section(tr("Obok ({0})", nearby.size), nearby)
        section(tr("Przez mesh ({0})", mesh.size), mesh)
        section(tr("Przez internet ({0})", online.size), online)

        // HOP Grid gateway block
        if (relay != null || state.grid.onGrid) {
            val gw = relay
            // This block also appears when on the grid without a known relay. The row is then not
            // clickable and shows the generic relay label.
            Block(tr("Internet"), Modifier.padding(top = Space.s16).staggerIn(idx++, fresh)) {
                // Whole row is the tap target when a relay is known.
                val tap = Modifier.fillMaxWidth().heightIn(min = 56.dp).let { if (gw != null) it.clickable(role = Role.Button) { onSelect(gw.key) } else it }
                    .semantics(mergeDescendants = true) { }
                Row(tap.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(gridGreen), contentAlignment = Alignment.Center) {
                        Glyph(G.LOCK, size = 18.dp, tint = Color.White)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(gw?.name ?: tr("Przekaźnik HOP"), style = Hop.t.bodyStrong, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(if (state.grid.connected) tr("połączony") else tr("łączę…"), style = Hop.t.bodyS, color = if (state.grid.connected) gridGreen else c.inkSecondary)
                    }
                }
            }
        }

        // Trailing space lets the last rows scroll up clear of the bottom-aligned card.
        Spacer(Modifier.height(240.dp))
    }
}

/** One labelled block of [PersonRow]s, or nothing for an empty list. */
@Composable
private fun networkListSection(
    staggerIndex: Ref.IntRef,
    animate: Boolean,
    describe: (String) -> String,
    onSelect: (String) -> Unit,
    label: String,
    members: List<RingNode>,
) {
    // Returning before Block also leaves staggerIndex.element untouched, so an empty section uses
    // no stagger slot.
    if (members.isEmpty()) return // no headers floating over nothing
    // staggerIndex is a shared mutable box, so consecutive calls take consecutive slots, and the
    // post-increment gives this block the current value.
    Block(
        title = label,
        modifier = Modifier.padding(top = Space.s16).staggerIn(staggerIndex.element++, animate),
    ) {
        // Dividers go only between rows, so n members get n − 1 dividers.
        members.forEachIndexed { i, node ->
            if (i > 0) BlockDivider()
            PersonRow(
                n = node,
                via = describe,
                onClick = { onSelect(node.key) },
            )
        }
    }
}

/**
 * Subtitle precedence is online, then one-hop hub, then verified neighbour, then plain neighbour.
 * Farther nodes show the hop count, the name of the via node when it resolves, and a bridge marker
 * for hubs.
 */
@Composable
private fun PersonRow(n: RingNode, via: (String) -> String?, onClick: () -> Unit) {
    val c = Hop.c
    // Subtitle describing how the node is reached.
    val sub = when {
        n.online -> buildAnnotatedString {
            withStyle(SpanStyle(color = gridGreen)) { append(tr("online przez internet")) }
            // Local links are mentioned only as a suffix on the online subtitle.
            if (n.localLinks.isNotEmpty()) append(tr(" · też obok"))
        }
        n.hops == 1 && n.hub -> buildAnnotatedString {
            append(tr("obok · ")); withStyle(SpanStyle(color = gridGreen)) { append(tr("most do internetu")) }
        }
        n.hops == 1 && n.verified -> buildAnnotatedString {
            append(tr("Zweryfikowany · ")); withStyle(SpanStyle(color = c.cyan)) { append(tr("obok")) }
        }
        n.hops == 1 -> buildAnnotatedString { withStyle(SpanStyle(color = c.cyan)) { append(tr("obok")) } }
        else -> buildAnnotatedString {
            append("${n.hops} hop")
            // via holds a key that resolves to a name; a null key or an unknown node adds nothing.
            n.via?.let(via)?.let { append(tr(" · przez {0}", it)) }
            if (n.hub) { append(" · "); withStyle(SpanStyle(color = gridGreen)) { append("most") } }
        }
    }
    // One interaction source drives both the press-scale animation and clickable. With indication
    // null there is no ripple, so the press feedback comes only from the scale.
    val source = remember { MutableInteractionSource() }
    val scale = rememberPressScale(source)
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {}.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NodeAvatar(shown(n), 36.dp, verified = n.verified, pending = !n.verified)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Hidden nodes are named in secondary ink to set them apart from the others.
            Text(shown(n), style = Hop.t.bodyStrong,
                 color = if (n.hidden) c.inkSecondary else c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, style = Hop.t.bodyS, color = c.inkSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            n.status?.let { Text("„$it”", style = Hop.t.labelS, color = c.inkTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
