package app.hop.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.RingNode
import app.hop.android.ui.theme.Hop
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** People drawn on the local rings before the rest collapse into the "+N" chip. */
private const val RADAR_MAX_LOCAL = 18

/**
 * The mesh radar around the centre mark (radius [nodeSize]): people in range on three rings by hop
 * count, threads to the person they are reached through, and the internet relay in the top-right
 * corner with the people reached over it. Tapping a person opens [onOpen] with their key, tapping
 * elsewhere with null. People glide to new places while [active].
 */
@Composable
fun MeshRadar(state: HopUiState, active: Boolean, modifier: Modifier, nodeSize: Dp, onOpen: (String?) -> Unit) {
    val c = Hop.c
    val reduced = Hop.motion.reduced
    val pal = remember(c) { RadarPalette(c) }
    val measurer = rememberTextMeasurer()
    val labelStyle = Hop.t.labelS.copy(color = pal.ink2)
    val motion = remember { RadarMotion() }
    // Bumped per animation frame so the canvas redraws while springs move.
    var frame by remember { mutableIntStateOf(0) }
    // The last drawn layout, for hit-testing taps (not state: the draw phase writes it).
    val layout = remember { arrayOfNulls<RadarLayout>(1) }
    val open by rememberUpdatedState(onOpen)
    LaunchedEffect(active, state.ring, reduced) {
        if (!active || reduced) return@LaunchedEffect
        var last = withFrameNanos { it }
        var frames = 0
        while (true) {
            val now = withFrameNanos { it }
            val moving = motion.step((now - last) / 1_000_000_000f)
            last = now
            frame++
            frames++
            // The first frames let the canvas hand the springs their new targets.
            if (!moving && frames > 2) break
        }
    }
    Canvas(
        modifier
            .semantics {
                contentDescription = tr("Radar: {0} osób w zasięgu, {1} przez internet.",
                    state.ring.count { !it.viaInternet }, state.ring.count { it.viaInternet })
                onClick(label = tr("Zobacz sieć")) { open(null); true }
                // Each person on the radar is one action, so a screen reader can open them too.
                customActions = state.ring.filter { !it.relay }.map { n ->
                    CustomAccessibilityAction(n.name) { open(n.key); true }
                }
            }
            .pointerInput(Unit) {
                detectTapGestures { tap ->
                    val l = layout[0] ?: return@detectTapGestures open(null)
                    val hit = l.people.minByOrNull { (motion.position(it.node.key) ?: it.at).minus(tap).getDistance() }
                    val at = hit?.let { motion.position(it.node.key) ?: it.at }
                    open(if (at != null && (at - tap).getDistance() <= hit.r * 2.2f) hit.node.key else null)
                }
            },
    ) {
        frame.hashCode() // read per frame so the canvas redraws while springs move
        val l = radarLayout(state.ring, size, nodeSize.toPx(), this)
        layout[0] = l
        motion.sync(l.people.associate { it.node.key to it.at }, instant = reduced || !active)
        drawRadar(l, pal, motion, measurer, labelStyle, this)
    }
}

/** Places every node of [ring]: local people on the rings, internet people around the relay. */
private fun radarLayout(ring: List<RingNode>, size: Size, centerR: Float, density: Density): RadarLayout = with(density) {
    val nodeR = 9.dp.toPx()
    val gap = 8.dp.toPx()
    val plate = min(size.width, size.height)
    val g = RadarGeometry(
        size = size,
        plate = plate,
        r1 = centerR + gap + nodeR,
        r3Full = plate / 2f - nodeR - gap,
        nodeR = nodeR,
        gap = gap,
        relayHalf = 12.dp.toPx(),
        margin = 4.dp.toPx(),
        label = Size(72.dp.toPx(), 16.dp.toPx()),
        corner = Offset(size.width - 24.dp.toPx(), 24.dp.toPx()),
    )
    val local = ring.filter { !it.viaInternet && !it.relay }.sortedBy { it.hops }
    val internet = ring.filter { it.viaInternet && !it.relay }
    val relayNode = ring.firstOrNull { it.relay }
    val fit = fitInternet(internet.size, g)
    val radii = ringRadii(g, if (internet.isEmpty() && relayNode == null) 1f else fit.scale)
    val shown = local.take(RADAR_MAX_LOCAL)
    val people = ArrayList<Placed>()
    for (n in shown) {
        val ringIdx = (n.hops - 1).coerceIn(0, 2)
        // A stable angle per key, so a person keeps their place between updates.
        val angle = ((n.key.hashCode().toLong() and 0xFFFFFFFFL) % 3600L) / 3600.0 * 2 * PI
        val r = radii[ringIdx]
        people += Placed(n, g.center + Offset((cos(angle) * r).toFloat(), (sin(angle) * r).toFloat()), angle, ringIdx, nodeR)
    }
    internet.take(fit.shown).forEachIndexed { i, n -> people += Placed(n, fit.people[i], 0.0, 3, nodeR) }
    val at = people.associate { it.node.key to it.at }
    val threads = people.associate { p ->
        val from = p.node.via?.let { at[it] } ?: if (p.ring == 3) fit.relay else g.center
        p.node.key to listOf(from, p.at)
    }
    RadarLayout(
        center = g.center,
        radii = radii,
        plate = plate,
        people = people,
        overflow = local.size - shown.size,
        threads = threads,
        anonymous = emptyMap(),
        relay = if (internet.isNotEmpty() || relayNode != null) fit.relay else null,
        relayNode = relayNode,
        internetOverflow = fit.overflow,
        chip = fit.chip,
    )
}

private fun drawRadar(l: RadarLayout, pal: RadarPalette, motion: RadarMotion, m: TextMeasurer, style: TextStyle, d: DrawScope) = with(d) {
    val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 6.dp.toPx()))
    l.radii.forEach { r -> drawCircle(pal.neutral, r, l.center, style = Stroke(1.dp.toPx(), pathEffect = dash)) }
    fun pos(p: Placed) = motion.position(p.node.key) ?: p.at
    for (p in l.people) {
        val from = l.threads[p.node.key]?.first() ?: continue
        val start = p.node.via?.let { v -> l.people.firstOrNull { it.node.key == v }?.let(::pos) } ?: from
        drawLine(if (p.ring == 3) pal.green else pal.blue2, start, pos(p), pal.ring.dp.toPx() * 0.6f)
    }
    l.relay?.let { relaySquare(it, 24.dp.toPx(), 24.dp.toPx() * 0.26f, pal, connecting = l.relayNode?.online == false) }
    for (p in l.people) {
        val at = pos(p)
        drawCircle(pal.halo, p.r + 2.dp.toPx(), at)
        drawCircle(if (p.node.friend) pal.blue else pal.neutral, p.r, at)
        if (p.node.hub) hubAntenna(at, p.r, p.r * 0.9f, pal, 1f)
        if (p.node.verified) checkBadge(at, p.r, p.r * 1.05f, pal, 1f)
        if (!p.node.hidden) {
            val text = m.measure(p.node.name.take(14), style)
            drawText(text, topLeft = at + Offset(-text.size.width / 2f, p.r + 3.dp.toPx()))
        }
    }
    val extra = l.overflow + l.internetOverflow
    val chipAt = l.chip ?: if (l.overflow > 0) l.center + Offset(0f, l.radii.last() + 14.dp.toPx()) else null
    if (extra > 0 && chipAt != null) {
        val text = m.measure("+$extra", style.copy(color = pal.ink))
        drawCircle(pal.disc, 12.dp.toPx(), chipAt)
        drawText(text, topLeft = chipAt - Offset(text.size.width / 2f, text.size.height / 2f))
    }
}
