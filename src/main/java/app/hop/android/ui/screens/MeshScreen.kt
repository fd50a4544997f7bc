/*
 * Builds the main mesh screen from one HopUiState snapshot: the app-bar logo, the grid control
 * tile, an optional push offer and relay warning, a radar with the user's mark, a status narration
 * with counters, and a block of alarm, queue and network rows. Counts come from MeshCounts and
 * InternetRoute. Numbers shown on screen are animated, while the screen-reader description uses
 * the target values. One grid alpha drives the cross-fade of both logo and mark to their green
 * variants. Every navigation is delegated to the callbacks passed in, and the three helpers above
 * supply the plural word forms used in the texts.
 */
package app.hop.android.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import app.hop.android.InternetMode
import app.hop.android.R
import app.hop.android.i18n.tr
import app.hop.android.i18n.trp
import app.hop.android.model.HopUiState
import app.hop.android.model.InternetRoute
import app.hop.android.model.MeshCounts
import app.hop.android.model.MeshState
import app.hop.android.push.PushManager
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockRow
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.G
import app.hop.android.ui.components.LocalUnderRootHeader
import app.hop.android.ui.components.MeshRadar
import app.hop.android.ui.components.glow
import app.hop.android.ui.components.staggerIn
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

/** Odmiana PL dla liczby (trzy formy). */
fun phones(n: Int) = trp(n, "telefon|telefony|telefonów")
/**
 * Used in the spoken description of the queue row, where the form follows the queued count.
 */
fun messagesWord(n: Int) = trp(n, "wiadomość czeka|wiadomości czekają|wiadomości czeka")
/**
 * Used both for the visible title and for the spoken narration when someone is reachable over the
 * internet.
 */
fun connectedPeople(n: Int) = trp(n, "osoba połączona|osoby połączone|osób połączonych")

/**
 * Ekran siatki: logo, kafel siatki, radar, narracja stanu, liczniki
 * oraz blok z alarmem, kolejką i przejściem do sieci.
 */
@Composable
fun MeshScreen(
    state: HopUiState,
    openNetwork: (String?) -> Unit,
    openQueue: () -> Unit,
    openAlarm: () -> Unit,
    openInternetSettings: () -> Unit = {},
    onGridToggle: (Boolean) -> Unit = {},
    manager: PushManager? = null,
) {
    // Theme colours, typography and the motion-scaled duration are read once per composition and
    // reused by every animation and text below.
    val c = Hop.c
    val t = Hop.t
    val dur = Hop.motion.ms(280)
    // Target counts for this snapshot; the animated copies below tween towards these.
    val counts = MeshCounts.of(state)
    // Decides only whether the third counter cell ("Przez internet") is added to the metrics list.
    val counted = InternetRoute.counted(state)
    // Each animated int eases from its previous value to the new one, so a change from 2 to 5 is
    // shown counting through 3 and 4 over the tween.
    val reachable by animateIntAsState(state.reachable, tween(dur), label = "reach")
    val total by animateIntAsState(counts.total, tween(dur), label = "total")
    val direct by animateIntAsState(counts.direct, tween(dur), label = "direct")
    val viaMesh by animateIntAsState(counts.viaMesh, tween(dur), label = "mesh")
    val viaInternet by animateIntAsState(counts.viaInternet, tween(dur), label = "internet")
    // Ktoś jest osiągalny przez internet.
    val grid = counts.viaInternet > 0
    // Przy dużej czcionce liczniki układają się w kolumnę.
    val large = LocalConfiguration.current.fontScale >= 1.5f

    // Copied out because the narration, the hint and the queue row all read these values.
    val queued = state.queued
    val meshState = state.meshState
    val active = meshState == MeshState.ACTIVE
    // Remembered so that Entrances.first runs once while this screen stays in composition, not on
    // every recomposition.
    val watch = remember { Entrances.first("mesh") }
    // Logo i sygnet przenikają do zielonej wersji, gdy siatka jest włączona na stałe.
    val gridAlpha by animateFloatAsState(
        if (state.grid.mode == InternetMode.ALWAYS) 1f else 0f,
        tween(Hop.motion.ms(900)),
        label = "grid",
    )
    // Constraints are needed to size the radar from the space the parent actually gives.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Radar mieści się w szerokości i w wysokości pozostałej po rezerwie, ale nie schodzi poniżej minimum.
        val radar = (maxWidth / 1.12f).coerceAtMost(maxHeight - MESH_RESERVED).coerceAtLeast(MESH_RADAR_MIN)

        // Scrolling keeps the lower block reachable when the radar, a large font or the extra
        // cards overflow the height.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // App-bar: logo HOP w slocie 44dp, dwie wersje nałożone na siebie.
            Box(
                Modifier
                    .padding(top = Space.s20)
                    .height(44.dp)
                    .semantics(mergeDescendants = false) { contentDescription = "HOP" },
                contentAlignment = Alignment.TopStart,
            ) {
                // Both logo images sit in the same slot and their alphas always add up to 1, so at
                // gridAlpha 0.5 each is half visible.
                Image(
                    painterResource(
                        if (c.isDark) R.drawable.hop_logo
                        else R.drawable.hop_logo_light,
                    ),
                    contentDescription = null,
                    modifier = Modifier.height(44.dp).graphicsLayer { alpha = 1f - gridAlpha },
                    contentScale = ContentScale.Fit,
                )
                // Zielony wariant logo.
                Image(
                    painterResource(
                        if (c.isDark) R.drawable.hop_logo_green
                        else R.drawable.hop_logo_light_green,
                    ),
                    contentDescription = null,
                    modifier = Modifier.height(44.dp).graphicsLayer { alpha = gridAlpha },
                    contentScale = ContentScale.Fit,
                )
            }

            // Invoking the provided header returns Unit, which is not null, so the 16dp spacer is
            // used only when no header is provided.
            LocalUnderRootHeader.current?.invoke() ?: Spacer(Modifier.height(Space.s16))

            // Kafel sterowania siatką.
            GridSwitchCard(state.grid, gridAlpha, onGridToggle, openInternetSettings)

            // Propozycja powiadomień pod kaflem siatki, gdy PushManager ją oferuje.
            if (manager != null) {
                // Collecting here recomposes this branch whenever the offer flag changes, so the
                // card appears or disappears without other state changes.
                val offer by manager.offer.collectAsState()
                // Both paddings are applied in turn, giving side margins plus a 12dp gap below the
                // grid tile.
                if (offer) PushOfferCard(manager, Modifier.padding(horizontal = Space.margin).padding(top = Space.s12))
            }

            // „Brak połączenia z przekaźnikiem" — gdy siatka zgłasza problem i trwa łączenie.
            // Tap otwiera „Ustawienia internetu".
            if (state.grid.problem != null && state.grid.connecting) {
                // Shown only when the grid reports a problem and is still connecting; if either
                // condition is missing, nothing is added.
                Spacer(Modifier.height(Space.s8))
                // The single line is ellipsised and the 48dp minimum height keeps the tap target
                // usable even for short text.
                Text(
                    tr("Brak połączenia z przekaźnikiem"),
                    color = c.amber,
                    style = t.bodyS,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(horizontal = Space.margin)
                        .heightIn(min = 48.dp)
                        .wrapContentHeight()
                        .clickable(
                            role = Role.Button,
                            onClickLabel = tr("Ustawienia internetu"),
                            onClick = openInternetSettings,
                        ),
                )
            }

            // Radar z sygnetem pośrodku.
            Box(
                Modifier
                    .padding(top = Space.s8)
                    .fillMaxWidth()
                    .height(radar),
                contentAlignment = Alignment.Center,
            ) {
                // The radar is declared before the disc, so the Box draws the disc and mark on top
                // of the radar centre.
                MeshRadar(state, active, Modifier.fillMaxSize().padding(horizontal = Space.margin), 52.dp, openNetwork)

                // Okrągła tarcza z poświatą pod sygnetem.
                Box(
                    Modifier.size(104.dp).glow(c.cyan, 1.6f)
                        .clip(CircleShape)
                        .background(c.surface1),
                    contentAlignment = Alignment.Center,
                ) {
                    // Sygnet: cross-fade do zielonej wersji razem z logo.
                    Box(
                        Modifier.size(78.dp).semantics(mergeDescendants = false) { contentDescription = tr("Ty") },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Same cross-fade as the logo, driven by the same gridAlpha, so logo and
                        // mark turn green together.
                        Image(
                            painterResource(if (c.isDark) R.drawable.hop_mark_dark else R.drawable.hop_mark),
                            contentDescription = null, modifier = Modifier.size(78.dp).graphicsLayer { alpha = 1f - gridAlpha },
                            contentScale = ContentScale.Fit,
                        )
                        // Green mark, fully opaque only when the grid mode is ALWAYS.
                        Image(
                            painterResource(if (c.isDark) R.drawable.hop_mark_dark_green else R.drawable.hop_mark_green),
                            contentDescription = null, modifier = Modifier.size(78.dp).graphicsLayer { alpha = gridAlpha },
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }

            // Narracja stanu; dla czytnika ekranu jeden scalony opis.
            Column(
                Modifier.padding(horizontal = Space.margin) .semantics(mergeDescendants = true) {
                    // Branch order matters: internet reach wins over an active mesh, so with
                    // viaInternet 1 and the mesh ACTIVE the internet sentence is read.
                    contentDescription = when {
                        // Uses the raw counts, not the animated ones, so the spoken text never
                        // contains in-between numbers.
                        grid -> tr("{0} {1}: {2} bezpośrednio, {3} przez mesh, {4} przez internet. {5} w kolejce.", counts.total, connectedPeople(counts.total), counts.direct, counts.viaMesh, counts.viaInternet, queued)
                        // The via-mesh figure is derived as reachable minus direct, for example 5
                        // reachable with 3 direct is read as 2 through the mesh.
                        active -> tr("Mesh aktywny. {0} {1} w zasięgu: {2} bezpośrednio, {3} przez mesh. {4} w kolejce.", state.reachable, phones(state.reachable), state.direct, state.reachable - state.direct, queued)
                        // SEARCHING still reports the queue, while the final fallback does not
                        // mention any count.
                        meshState == MeshState.SEARCHING -> tr("Szukam telefonów w pobliżu. {0} wiadomości w kolejce.", queued)
                        else -> tr("Nikogo w pobliżu. Wiadomości poczekają i wyślą się same.")
                    }
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tytuł: liczba wyróżniona kolorem, reszta opisu po niej.
                Text(
                    if (grid) buildAnnotatedString {
                        // The highlighted number is the animated total, so it counts during the
                        // tween while the words after it follow the same value.
                        withStyle(SpanStyle(color = c.cyan)) { append(total.toString()) }
                        append(" " + connectedPeople(total))
                    }
                    else when (meshState) {
                        // This when is an expression with no else, so a new MeshState value would
                        // need its own branch here before the code compiles.
                        MeshState.ACTIVE -> buildAnnotatedString {
                            withStyle(SpanStyle(color = c.cyan)) { append(reachable.toString()) }
                            append(tr(" {0} w zasięgu", phones(reachable)))
                        }
                        // Plain strings are wrapped as annotated text so that all branches yield
                        // the same type for Text.
                        MeshState.SEARCHING -> buildAnnotatedString { append(tr("Szukam telefonów w pobliżu")) }
                        MeshState.NOBODY -> buildAnnotatedString { append(tr("Nikogo w pobliżu")) }
                    },
                    style = t.title,
                    color = c.inkPrimary,
                    textAlign = TextAlign.Center,
                )
                // Bez aktywnego meshu i bez internetu: podpowiedź, że wiadomości poczekają.
                if (!active && !grid) {
                    // The hint is shown for SEARCHING and NOBODY only when nobody is reachable
                    // over the internet.
                    Spacer(Modifier.height(4.dp))
                    Text(tr("Wiadomości poczekają i wyślą się same."), style = t.body, color = c.inkSecondary, textAlign = TextAlign.Center)
                }

                // Separates the narration from the counter strip.
                Spacer(Modifier.height(Space.s20))

                // Pasek zliczeń — Bezpośrednio | Przez mesh | [Przez internet].
                // Wiersz przy zwykłej czcionce, kolumna przy dużej.
                val metrics = buildList {
                    // Pairs of animated value and label; the first two cells are always present.
                    add(direct.toString() to tr("Bezpośrednio"))
                    add(viaMesh.toString() to tr("Przez mesh"))
                    // With counted false the strip has two cells, each taking half of the row.
                    if (counted) add(viaInternet.toString() to tr("Przez internet"))
                }
                // With font scale 1.5 or more the cells stack vertically inside the centred
                // Column, each followed by 12dp of space.
                if (large) {
                    for ((value, label) in metrics) DataCell(value, label, Modifier.padding(bottom = 12.dp))
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Equal weights split the row evenly among two or three cells.
                        for ((value, label) in metrics) DataCell(value, label, Modifier.weight(1f))
                    }
                }
            }

            // Alarm, kolejka i przejście do sieci w jednym bloku.
            Spacer(Modifier.height(Space.s20))
            // Block entry animation uses stagger index 0 with the remembered entrance value.
            Block(null, Modifier.staggerIn(0, watch)) {
                // Alarm row only while an alarm is active; its tap goes to openAlarm.
                state.activeAlarm?.let { alarm ->
                    BlockRow(G.ALARM, tr("Alarm: {0}", alarm.from), tr("{0} hop", alarm.hops), openAlarm, titleColor = c.redText, iconTint = c.red, subtitleColor = c.redText)
                    // Each optional row brings its own divider, so the last row in the block is
                    // never followed by one.
                    BlockDivider()
                }
                // With an empty queue the waiting row and its divider are both omitted.
                if (queued > 0) {
                    BlockRow(
                        G.WAITING, tr("Czekają na trasę"), queued.toString(), openQueue,
                        titleColor = c.amber, iconTint = c.amber,
                        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = tr("{0} {1} na trasę", queued, messagesWord(queued)) },
                    )
                    BlockDivider()
                }
                // The network row is always present; the route subtitle appears only above 1, so a
                // longestRoute of 3 shows "do 3 hop", while 1 shows no subtitle.
                BlockRow(
                    G.MESH_NOBODY, tr("Zobacz sieć"),
                    if (state.longestRoute > 1) tr("do {0} hop", state.longestRoute) else null,
                    { openNetwork(null) },
                )
            }
            // Bottom space so the block does not end flush with the scroll edge.
            Spacer(Modifier.height(Space.s32))
        }
    }
}

/** Wysokość odejmowana od dostępnej przy wymiarowaniu radaru. */
private val MESH_RESERVED = 360.dp

/** Minimalny rozmiar radaru. */
private val MESH_RADAR_MIN = 180.dp

/** Komórka licznika: liczba nad opisem. */
@Composable
private fun DataCell(value: String, label: String, modifier: Modifier) {
    // The value sits over its label with a 2dp gap, both centred within the width the caller's
    // modifier gives.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = Hop.t.dataL, color = Hop.c.inkPrimary)
        Text(label, style = Hop.t.label, color = Hop.c.inkSecondary)
    }
}
