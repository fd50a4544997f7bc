package app.hop.android.ui.screens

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
import androidx.compose.runtime.Composable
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
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.RingNode
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.restAfter
import app.hop.android.ui.orbit.OrbitLayout
import app.hop.android.ui.orbit.OrbitView
import app.hop.android.ui.orbit.RoutePlan
import app.hop.android.ui.orbit.buildRoute
import app.hop.android.ui.orbit.layoutOrbit
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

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
    // Read once per composition entry; toggling TalkBack while the screen is open does not switch
    // views. A missing service counts as disabled.
    val touchExplore = remember {
        val am = ctx.getSystemService(android.view.accessibility.AccessibilityManager::class.java)
        am?.isTouchExplorationEnabled == true
    }
    // The "@internet" entry is never a node key, so it only forces list mode and leaves nothing
    // selected.
    val isInternet = initialSelected == "@internet"
    // TalkBack-first: jeśli włączony eksplorator dotyku, zaczynamy w widoku listy.
    // Widok 3D jest jednym przełącznikiem, nie przymusem.
    val useList = rememberSaveable { mutableStateOf(touchExplore || isInternet) }
    val selected = rememberSaveable { mutableStateOf(if (isInternet) null else initialSelected) }
    // Ostatnio wybrany węzeł — żeby karta trzymała treść podczas zamykania.
    val closing: MutableState<RingNode?> = remember { mutableStateOf(null) }

    // The selection is stored as a key and resolved against the current ring, so it is null once
    // that node leaves the ring.
    val selectedNode: RingNode? = selected.value?.let { k -> state.ring.firstOrNull { it.key == k } }
    // Remember the last resolved node so the card can still render it after the node drops out of
    // the ring.
    androidx.compose.runtime.LaunchedEffect(selectedNode) {
        if (selectedNode != null) closing.value = selectedNode
    }
    // The fallback applies only while the key is still selected; clearing the selection makes this
    // null, which hides the card.
    val cardNode: RingNode? = selectedNode ?: closing.value?.takeIf { it.key == selected.value }
    // Drops a key that never resolved to a node, e.g. an initialSelected absent from the ring, so
    // no empty card stays open.
    androidx.compose.runtime.LaunchedEffect(selected.value, cardNode) {
        if (selected.value != null && cardNode == null) selected.value = null
    }

    // Relay nodes get no route plan. An unresolved key still gets one, with a null node.
    val plan: RoutePlan? = selected.value
        ?.takeIf { cardNode == null || !cardNode.relay }
        ?.let { buildRoute(it, state.ring, cardNode) }
    // Strefa internetu istnieje tylko, gdy jesteśmy w sieci albo ktoś
    // w pierścieniu jest przekaźnikiem.
    val withWeb = state.grid.onGrid || state.ring.any { it.relay }

    // Układ orbity przeliczany tylko, gdy zmienia się topologia pierścienia
    // albo obecność internetu.
    val topoItems = state.ring.map {
        // Only these fields drive relayout. Changes elsewhere in a node keep the previous layout.
        Topology(
            key = it.key,
            meshHops = it.hops,
            via = it.via,
            verified = it.verified,
            hub = it.hub,
            relay = it.relay,
            viaInternet = it.viaInternet,
            online = it.online,
            directHop = it.localLinks.isNotEmpty(),
        )
    }
    // The remember keys are compared by equality, so a new but equal topology list reuses the old
    // layout with the ring captured back then.
    val layout: OrbitLayout = remember(topoItems, withWeb) {
        layoutOrbit(state.ring, withWeb)
    }
    val summary = networkSummary(state)

    // In 3D mode the background stays transparent so whatever is drawn behind this screen shows
    // through.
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

        // Takes all height left below the header and the summary line.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (useList.value) {
                NetworkList(state, onSelect = { selected.value = it })
            } else {
                OrbitView(
                    layout = layout,
                    nodes = state.ring,
                    selectedKey = selected.value,
                    plan = plan,
                    always = state.grid.mode == InternetMode.ALWAYS,
                    rejected = state.grid.onGrid && !state.grid.connected,
                    onSelect = { selected.value = it },
                    summary = tr("Mapa sieci 3D: {0}. Przełącz na listę, aby przeglądać osoby.", summary),
                    modifier = Modifier.fillMaxSize(),
                )
                // Declared after OrbitView so it draws on top of the map.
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
                // Hints compete with the card for the bottom edge, so they show only with nothing
                // selected.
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
                            // When any node is a relay, messages have a path through the internet
                            // rather than only waiting.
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

            // Shared by both views and declared last so the card sits above the list or the map.
            CardOverlay(visible = cardNode != null,
                modifier = Modifier.align(Alignment.BottomCenter)) {
                cardContent(cardNode, state, selected, plan, onWrite, closing)
            }
        }
    }
}
