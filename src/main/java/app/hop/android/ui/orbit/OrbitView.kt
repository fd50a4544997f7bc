package app.hop.android.ui.orbit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.model.LinkKind
import app.hop.android.model.RingNode
import app.hop.android.ui.components.checkBadge
import app.hop.android.ui.components.hubAntenna
import app.hop.android.ui.components.relaySquare
import app.hop.android.ui.theme.Hop
import kotlinx.coroutines.isActive
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

private const val CENTER_FREE = 0.45f
private const val CENTER_SELECTED = 0.30f
private const val FOCUS_SIDE = 0.70f
private const val CENTER_BULGE = 0.22f
private const val EDGE_BULGE = 0.16f

/** A fixed-seed star field on a shell around the globe. */
private fun stars(n: Int): List<Star> {
    // A fixed seed gives the same star field on every composition.
    val rnd = Random(24301L)
    val out = ArrayList<Star>(n)
    for (i in 0 until n) {
        // Uniform y on [-1, 1] with uniform angle spreads stars evenly over the sphere. The shell
        // radius r lies in 1.45–2.55.
        val y = rnd.nextFloat() * 2f - 1f
        val theta = rnd.nextFloat() * 2f * PI.toFloat()
        val r = rnd.nextFloat() * 1.1f + 1.45f
        val s = sqrt(1f - y * y)
        out.add(
            Star(
                cos(theta) * s * r,
                y * r,
                s * sin(theta) * r,
                rnd.nextFloat() * rnd.nextFloat() * 1.6f + 0.5f,
                rnd.nextFloat() * 6.28f,
                rnd.nextFloat() * 1.8f + 0.6f,
            ),
        )
    }
    return out
}

/**
 * The 3D globe. A single Canvas + pointerInput: every node is projected on
 * the CPU each frame, and per-frame state lives in [OrbitRuntime]. All
 * animation runs in ONE withFrameNanos loop that idles when the scene is at
 * rest and is woken through [OrbitRuntime.wake].
 */
@Composable
internal fun OrbitView(
    layout: OrbitLayout,
    ring: List<RingNode>,
    selected: String?,
    plan: RoutePlan?,
    internetOn: Boolean,
    relayConnecting: Boolean,
    onSelect: (String?) -> Unit,
    description: String,
    modifier: Modifier = Modifier,
) {
    val colors = Hop.c
    val motion = Hop.motion
    val reduced = motion.reduced
    val ambient = motion.loops && !colors.highContrast
    val glows = motion.glows && !colors.highContrast

    val palette = remember(colors, internetOn) { OrbitPalette(colors, internetOn) }
    val rt = remember { OrbitRuntime() }
    // Fewer stars when ambient motion is off.
    val starField = remember(ambient) { stars(if (ambient) 170 else 60) }

    // The measurer's own cache is off. Measured labels are kept in rt.labels instead.
    val labelMeasurer = rememberTextMeasurer(cacheSize = 0)
    val labelStyle = Hop.t.labelS.copy(color = colors.inkPrimary)
    // Measured labels carry the style's colour, so a style change drops them.
    remember(labelStyle) { rt.labels.clear() }
    // Large font scales get fewer ordinary labels: 5 instead of 9.
    val labelBudget = if (LocalConfiguration.current.fontScale > 1.3f) 5 else 9

    // The frame loop and pointerInput(Unit) live across recompositions. They read these holders so
    // they see the latest values without restarting.
    val selectedState = rememberUpdatedState(selected)
    val onSelectState = rememberUpdatedState(onSelect)
    val planState = rememberUpdatedState(plan)

    var frame by remember { mutableLongStateOf(0L) }

    // Layout changes (ring updates) feed the spring field + autofit target;
    // the frame loop does the animating.
    LaunchedEffect(layout, ring, reduced) {
        // Live ring entries replace the layout's copies by key, so node state is current while
        // positions still come from the layout.
        val live = ring.associateBy { it.key }
        rt.animator.sync(
            layout.all.map { placed -> OrbitPlaced(live[placed.node.key] ?: placed.node, placed.pos) },
            reduced,
        )
        // fit starts as NaN. The first layout sets the value and the target together, so there is
        // no ease in from nothing. Later changes go through fitTarget only.
        if (rt.fit.isNaN()) {
            rt.fitTarget = layout.fit
            rt.fit = layout.fit
        }
        rt.wake()
    }

    // Focus fly: on select, fly the camera to the selected position and
    // restart the route pulse. Reduced motion snaps.
    LaunchedEffect(selected) {
        // If no frame has run yet, lastFrame is 0 and the frame loop replaces pulseStart with the
        // first frame time.
        rt.pulseStart = rt.lastFrame
        // A key that matches no placed node can still be the relay's, which flies to the relay
        // position.
        val target = selected?.let { key -> layout.position(key) ?: layout.relayPos.takeIf { layout.relay?.key == key } }
        if (target != null) {
            rt.camera.focus(target, FOCUS_SIDE)
            if (reduced) rt.camera.settleNow()
        }
        rt.wake()
    }

    // The frame loop: runs while anything moves, then suspends until woken.
    // Snapshot state is read in the frame block, outcomes persist in rt.
    LaunchedEffect(ambient, reduced) {
        var last = 0L
        while (isActive) {
            val busy = withFrameNanos { t ->
                val dt = if (last == 0L) 0f else ((t - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
                last = t
                rt.lastFrame = t
                if (rt.pulseStart == 0L) rt.pulseStart = t
                // Idle auto-rotation applies only with ambient motion and nothing selected.
                val cameraBusy = rt.camera.step(dt, if (ambient && selectedState.value == null) OrbitCamera.IDLE_SPIN else 0f)
                // Reduced motion: never leave the camera mid-flight.
                if (reduced && rt.camera.isMoving()) rt.camera.settleNow()
                val springsBusy = rt.animator.step(dt)
                val wantFrac = if (selectedState.value != null) CENTER_SELECTED else CENTER_FREE
                // Exponential ease with rate 6/s: at dt = 1/60 it covers about 9.5% of the
                // remaining gap. The snap within 0.001 lets centerBusy turn false so the loop can
                // stop.
                rt.centerFrac = if (reduced || abs(wantFrac - rt.centerFrac) < 0.001f) wantFrac
                else rt.centerFrac + (wantFrac - rt.centerFrac) * (1f - exp(-dt * 6f))
                val centerBusy = rt.centerFrac != wantFrac
                if (!rt.fit.isNaN()) {
                    // Same easing and snapping as centerFrac. NaN means no fit is known yet, so it
                    // is skipped here.
                    rt.fit = if (reduced || abs(rt.fitTarget - rt.fit) < 0.001f) rt.fitTarget
                    else rt.fit + (rt.fitTarget - rt.fit) * (1f - exp(-dt * 6f))
                }
                val fitBusy = !rt.fit.isNaN() && rt.fit != rt.fitTarget
                frame = t
                // The route pulse keeps frames coming while a known route is selected.
                val pulseBusy = !reduced && planState.value?.let { it.known && selectedState.value != null } == true
                // With ambient motion on, the loop never idles. Without it, the loop runs only
                // while some part is still settling, being dragged or pulsing.
                cameraBusy || springsBusy || ambient || pulseBusy || centerBusy || fitBusy || rt.camera.dragging
            }
            if (!busy) {
                // Resetting last makes the first frame after a wake use dt = 0, so an idle pause
                // is not replayed as one large step.
                last = 0L
                // Suspends until something calls rt.wake(). Every state change that needs new
                // frames has to wake the loop, or the scene stays frozen.
                rt.wake.receive()
            }
        }
    }

    Canvas(
        modifier = modifier
            .semantics { contentDescription = description }
            .pointerInput(Unit) {
                // One tracker per pointerInput, reused by every gesture.
                val velocity = VelocityTracker()
                orbitGestures(rt, velocity, onSelectState)
            },
    ) {
        // Reading frame here makes the Canvas redraw on every frame the loop publishes.
        val t = frame // subscribe to frames

        // The label cache is keyed by text only, so it is dropped when the language changes.
        if (rt.labelsLang != I18n.lang) {
            rt.labels.clear()
            rt.labelsLang = I18n.lang
        }
        val measure = { text: String ->
            rt.labels.getOrPut(text) {
                labelMeasurer.measure(
                    text = text,
                    style = labelStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    constraints = Constraints(maxWidth = 180.dp.roundToPx()),
                )
            }
        }
        drawOrbit(rt, layout, palette, starField, selected, plan, ambient, glows, reduced, relayConnecting, labelBudget, measure)
    }
}

/** The key of the nearest hit circle around [at] (reach at least [minR]),
 *  nearer-to-viewer nodes winning ties; null if nothing is in reach. */
internal fun hitTest(h: HitCache, at: Offset, minR: Float): String? {
    var best: String? = null
    var bestScore = Float.MAX_VALUE
    for (i in 0 until h.count) {
        val d = hypot(h.x[i] - at.x, h.y[i] - at.y)
        // A pick reaches 8 px past the disc, and never less than minR for small discs.
        val reach = max(minR, h.r[i] + 8f)
        if (d > reach) continue
        // Distance is normalised by reach, and depth lowers the score. Example: two hits both at
        // d/reach 0.5 with z 0.8 and -0.2 score 0.3 and 0.55, so the first wins.
        val score = d / reach - h.z[i] * 0.25f
        if (score < bestScore) {
            best = h.keys[i]
            bestScore = score
        }
    }
    return best
}

private fun smooth(e0: Float, e1: Float, x: Float): Float {
    val k = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
    // Smoothstep. Called with e0 > e1 it runs in reverse: smooth(1, 0.5, z) is 0 at z = 1 and 1
    // for z <= 0.5.
    return k * k * (3 - 2 * k)
}

// ── Render ──────────────────────────────────────────────────────────────────

private fun DrawScope.drawOrbit(
    rt: OrbitRuntime,
    layout: OrbitLayout,
    pal: OrbitPalette,
    stars: List<Star>,
    selected: String?,
    plan: RoutePlan?,
    ambient: Boolean,
    glows: Boolean,
    reduced: Boolean,
    relayConnecting: Boolean,
    labelBudget: Int,
    measure: (String) -> TextLayoutResult,
) {
    val camera = rt.camera
    val w = size.width
    val h = size.height
    // Half of the smaller of the width and 80% of the height. Example: 400×900 px gives min(400,
    // 720) / 2 = 200.
    val u = min(w, h * 0.80f) * 0.5f
    // Autofit: the fit for the current layout on this screen, shrink-only;
    // the eased `rt.fit` shows it.
    val screenFitTarget = screenFit(
        layout, camera.pitch, w, h, h * rt.centerFrac, u,
        48f * density, 72f * density, 24f * density,
    )
    // Shrink-only: the target never exceeds layout.fit. The 0.002 dead band avoids waking the loop
    // over rounding noise, and the wake is needed because the loop may be idle.
    val newFitTarget = min(layout.fit, screenFitTarget)
    if (abs(newFitTarget - rt.fitTarget) > 0.002f) {
        rt.fitTarget = newFitTarget
        rt.wake()
    }
    val proj = OrbitProjection(
        camera.yaw,
        camera.pitch,
        camera.zoom,
        w,
        h,
        u * (if (rt.fit.isNaN()) layout.fit else rt.fit),
        centerY = h * rt.centerFrac,
    )
    val t = rt.lastFrame / 1_000_000_000f
    val fs = FloatArray(4)
    val ctl = FloatArray(3)
    val highContrast = pal.c.highContrast
    val cen = Offset(proj.centerX, proj.centerY)

    // Background: radial glow around the runtime center.
    drawRect(
        brush = Brush.radialGradient(
            0f to pal.bgCenter, 0.55f to pal.bgMid, 1f to pal.bgEdge,
            center = cen, radius = max(w, h) * 0.75f,
        ),
    )

    // Background stars, twinkling when ambient motion is on.
    for (s in stars) {
        proj.project(s.x, s.y, s.z, fs)
        // Stars with projected depth above 1 are skipped outright.
        if (fs[2] > 1f) continue
        val hemi = smooth(1f, 0.5f, fs[2]) // far half of the sphere melts off
        val tw = if (ambient) sin(s.speed * t + s.phase) * 0.4f + 0.6f else 0.85f
        val alpha = (if (pal.dark) 0.75f else 0.45f) * tw * hemi * (0.35f + 0.65f * depthFactor(fs[2], 2.6f))
        // The star radius follows perspective, clamped to 0.4–1.4 of its base size.
        drawCircle(pal.star.copy(alpha = alpha.coerceIn(0f, 1f)), s.size * density * (fs[3] / (proj.unitPx * proj.zoom)).coerceIn(0.4f, 1.4f), Offset(fs[0], fs[1]))
    }

    // Concentric distance shells + two tilted rings. Drawn in two halves:
    // the back half here, the front half in the depth-sorted pass below.
    val ringW = density * if (highContrast) 1.6f else 1.1f
    val ringA = if (highContrast) 0.45f else if (pal.dark) 0.2f else 0.16f
    for ((i, shell) in SHELL_RADII.withIndex()) {
        // The back half is dimmer per shell (0.55, 0.45, 0.35 of ringA) than the matching front
        // half drawn later (1, 0.85, 0.7).
        drawOrbitRing(rt, proj, fs, pal, ringW, shell, 0f, 0f, false, ringA * (0.55f - i * 0.1f))
    }
    // These radii and tilts must match the front-half calls exactly, or the two halves of a ring
    // will not meet.
    drawOrbitRing(rt, proj, fs, pal, ringW, SHELL_RADII[1] * 1.04f, 1.05f, 0.70f, false, ringA * 0.28f)
    drawOrbitRing(rt, proj, fs, pal, ringW, SHELL_RADII[2] * 1.07f, -0.75f, -0.5f, false, ringA * 0.22f)

    val items = rt.animator.all.toList()
    val routeKeys = HashSet<String>()
    if (plan != null && plan.known) {
        for (s in plan.steps) when (s) {
            is RouteStep.Known -> routeKeys += s.node.key
            is RouteStep.Target -> routeKeys += s.node.key
            is RouteStep.Relay -> s.node?.let { routeKeys += it.key }
            else -> {}
        }
    }
    val selectedActive = selected != null
    val posNow = HashMap<String, Vec3>(items.size * 2)
    for (a in items) {
        // A leaving node that has fully faded out is no longer a waypoint.
        if (a.leaving && a.presence <= 0f) continue
        posNow[a.key] = a.pos
    }
    val relayPos = layout.relayPos

    // Links: drawn immediately, before the depth-sorted nodes.
    for (a in items) {
        val n = a.node
        val pr = a.presence.coerceIn(0f, 1f)
        if (pr <= 0.01f) continue
        val onRoute = routeKeys.contains(n.key)
        val emphasis = if (selectedActive && !onRoute && n.key != selected) 0.22f else 1f
        if (n.online) {
            // Online node: an optional thin trail from the center plus a
            // dashed green line from the relay.
            val relay = relayPos ?: continue
            if (n.localLinks.isNotEmpty()) {
                val sphereBulge = leaveSphere(a.pos)
                val trailFront = arcPath(
                    rt.path, proj, Vec3.ZERO, a.pos, CENTER_BULGE, ctl, fs,
                    from = sphereBulge,
                )
                val trailAlpha = pr * emphasis * 0.32f * (0.4f + 0.6f * depthFactor(trailFront))
                drawPath(
                    rt.path,
                    pal.link(LinkKind.primary(n.localLinks)).copy(alpha = trailAlpha),
                    style = Stroke(width = 1f * density, cap = StrokeCap.Round),
                )
            }
            val segFront = arcPath(rt.path, proj, relay, a.pos, EDGE_BULGE, ctl, fs)
            val relayLinkAlpha = pr * emphasis * (0.4f + 0.6f * depthFactor(segFront))
            drawPath(
                rt.path, pal.green.copy(alpha = relayLinkAlpha),
                style = Stroke(
                    width = 1.6f * density, cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f * density, 4f * density)),
                ),
            )
            continue
        }
        // Remote node: line from its parent (the `via` node) when known,
        // otherwise from the center, leaving the globe's surface.
        val parentKey = if (n.hops > 1) n.via else null
        // The parent can be the relay, which is not among the animated items.
        val parentPos = parentKey?.let { posNow[it] ?: if (it == layout.relay?.key) relayPos else null }
        val from = parentPos ?: Vec3.ZERO
        // Only lines from the center skip the stretch inside the globe. Lines from a parent start
        // at the parent.
        val fromSphere = if (parentPos == null) leaveSphere(a.pos) else 0f
        val bulge = if (parentPos == null) CENTER_BULGE else EDGE_BULGE
        val segFront = depthFactor(arcPath(rt.path, proj, from, a.pos, bulge, ctl, fs, from = fromSphere))
        val kind = if (n.hops == 1) LinkKind.primary(n.firstHop) else null
        val linkColor = when {
            n.hops == 1 && kind != null -> pal.link(kind)
            n.friend -> pal.friend
            else -> pal.stranger
        }
        val base = pr * emphasis * (if (n.hops == 1) 0.85f else 0.5f) * (0.35f + 0.65f * segFront)
        val width = (if (n.hops == 1) 2.2f else 1.3f) * density *
            (if (highContrast) 1.4f else 1f) *
            (0.75f + 0.5f * segFront) // near segments heavier
        // Dashed for a first hop of kind INTERNET, and for any remote stranger.
        val dashed = kind == LinkKind.INTERNET || (n.hops > 1 && !n.friend)

        if (glows && n.hops == 1) {
            val core = rt.glowPath
            core.reset(); core.addPath(rt.path)
            drawPath(core, linkColor.copy(alpha = base * 0.22f), style = Stroke(width = width * 4.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        drawPath(
            rt.path, linkColor.copy(alpha = base),
            style = Stroke(
                width = width, cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(4f * density, 4f * density)) else null,
            ),
        )
        if (ambient && n.hops == 1 && !selectedActive) {
            // A white packet travelling along the line, with a deterministic
            // phase per key.
            val tt = (t * 0.35f + (mix(n.key, 9) and 0xFFFF) / 65536f) % 1f
            // The packet's fraction is mapped into [fromSphere, 1], so it never travels inside the
            // globe.
            proj.project(arcPoint(from, a.pos, bulge, fromSphere + (1 - fromSphere) * tt, ctl), fs)
            // sin(π·tt) fades the packet in and out at both ends of the line.
            val pa = base * 0.9f * sin(tt * PI.toFloat())
            drawCircle(Color.White.copy(alpha = pa), 1.8f * density * (0.7f + 0.6f * segFront), Offset(fs[0], fs[1]))
        }
        // Unknown intermediate hops: small rings along the line from the parent.
        if (n.hops > 2 && parentPos != null && selected == null) {
            // One ring per unknown hop, at most 4, evenly spaced. Example: hops = 4 gives 2 rings
            // at 1/3 and 2/3 of the line.
            val circles = (n.hops - 2).coerceAtMost(4)
            for (ci in 1..circles) {
                proj.project(arcPoint(from, a.pos, bulge, ci / (circles + 1f), ctl), fs)
                drawCircle(
                    pal.stranger.copy(alpha = base * 1.2f),
                    2.6f * density * (fs[3] / (proj.unitPx * proj.zoom)),
                    Offset(fs[0], fs[1]),
                    style = Stroke(width = density * 1.2f),
                )
            }
        }
    }

    // The relay line from the center.
    if (relayPos != null) {
        val relayFront = arcPath(rt.path, proj, Vec3.ZERO, relayPos, CENTER_BULGE, ctl, fs, from = leaveSphere(relayPos))
        val viaRelay = plan != null && plan.viaRelay
        val lineBase = if (relayConnecting) 0.35f else 0.8f
        val dim = if (selectedActive && !viaRelay && selected != layout.relay?.key) 0.3f else 1f
        drawPath(
            rt.path, pal.green.copy(alpha = lineBase * dim * (0.45f + 0.55f * depthFactor(relayFront))),
            style = Stroke(
                width = 1.8f * density, cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f * density, 5f * density)),
            ),
        )
    }

    // ── Depth pipeline, pass 1: project + queue ──────────────────────────────
    // Every node, the relay and the sphere are queued with their depth and
    // painted back-to-front in pass 2. Hit circles are registered here.
    data class Drawn(val z: Float, val draw: () -> Unit)

    val hits = rt.hits
    // Room for every item plus the relay.
    hits.ensure(items.size + 2)
    // Reset every frame. Entries past count are stale and ignored by hitTest.
    hits.count = 0
    val drawn = ArrayList<Drawn>(items.size + 2)
    val candidates = ArrayList<LabelCandidate>()

    for (a in items) {
        val n = a.node
        val sc = rt.animator.scaleOf(a)
        // Nodes scaled to nearly nothing are neither painted nor pickable.
        if (sc <= 0.01f) continue
        proj.project(a.pos, fs)
        val x = fs[0]
        val y = fs[1]
        val z = fs[2]
        val facing = depthFactor(z)
        val discSize = when {
            n.hidden -> 0.026f
            n.online && layout.crowdAtRelay -> 0.034f
            n.hops != 1 && !n.online -> 0.036f
            else -> 0.046f
        }
        val r = discSize * fs[3] * sc
        // With a selection, everything off the route fades back.
        val onRoute = routeKeys.contains(n.key)
        val isSelected = n.key == selected
        val focus = if (selectedActive && !onRoute && !isSelected) 0.30f else 1f
        // Back-facing nodes paint at half alpha: the facing factor maps 0..1 to 0.5..1.
        val nodeAlpha = a.presence.coerceIn(0f, 1f) * focus * (0.5f + 0.5f * facing)
        val color = when {
            n.online -> pal.green
            n.friend -> pal.friend
            else -> pal.stranger
        }
        // Leaving nodes still paint while they fade, but can't be picked.
        if (!a.leaving) {
            val k = hits.count
            hits.count = k + 1
            hits.keys[k] = n.key
            hits.x[k] = x
            hits.y[k] = y
            hits.r[k] = r
            hits.z[k] = z
        }
        // The lambda captures this node's values now. It runs later in pass 2.
        drawn.add(Drawn(z) {
            drawOrbitNode(
                x, y, glows, n, r, facing, pal, color, nodeAlpha,
                isSelected, reduced, t, onRoute, highContrast,
            )
        })
        // Labels only for named, visible, staying nodes; they share the
        // node's alpha unless selected or on the route.
        if (!n.hidden && n.name.isNotBlank() && a.presence > 0.6f && !a.leaving) {
            val prio = when {
                // Negative priorities sort first and skip the budget, facing and overlap rules
                // below.
                isSelected -> -2
                onRoute -> -1
                else -> orbitPriority(n)
            }
            candidates.add(
                LabelCandidate(prio, z, n.name, Offset(x, y), r + 4f * density, if (isSelected || onRoute) 1f else nodeAlpha.coerceIn(0f, 1f)),
            )
        }
    }
    if (relayPos != null) {
        proj.project(relayPos, fs)
        val rx = fs[0]
        val ry = fs[1]
        val rz = fs[2]
        // The relay's size is 10% of its projected scale. Its hit radius is half of that.
        val taper = fs[3] * 0.1f
        val rk = layout.relay?.key
        if (rk != null) {
            val k = hits.count
            hits.count = k + 1
            hits.keys[k] = rk
            hits.x[k] = rx
            hits.y[k] = ry
            hits.r[k] = taper / 2
            hits.z[k] = rz
        }
        val relayDim = if (selectedActive && !(plan?.viaRelay ?: false) && selected != rk) 0.4f else 1f
        // With online nodes around the relay, lift its glyph over them.
        val relayZ = rz + if (layout.online.isNotEmpty()) 0.5f else 0f
        drawn.add(Drawn(relayZ) {
            drawOrbitRelay(glows, pal, relayDim, taper, rx, ry, selected, rk, relayConnecting)
        })
    }
    // Sorting at z = 0 splits the scene: items with negative depth paint before the sphere and are
    // covered by it, items with depth of 0 or more paint over it.
    drawn.add(Drawn(0f) { drawOrbitSphere(proj, ambient, t, glows, pal, cen, measure) })

    // ── Depth pipeline, pass 2: paint back → front ───────────────────────────
    // The front half of the rings goes in just before the first item with z >= 0.
    drawn.sortBy { it.z }
    var ringsFrontDone = false
    for (r in drawn) {
        // The sphere is always queued at z = 0, so the front half of the rings always goes in no
        // later than the sphere. Any node that sorts before that point stays behind both the rings
        // and the globe.
        if (!ringsFrontDone && r.z >= 0f) {
            for ((i, s) in SHELL_RADII.withIndex()) {
                drawOrbitRing(rt, proj, fs, pal, ringW, s, 0f, 0f, true, ringA * (1f - i * 0.15f))
            }
            drawOrbitRing(rt, proj, fs, pal, ringW, SHELL_RADII[1] * 1.04f, 1.05f, 0.70f, true, ringA * 0.50f)
            drawOrbitRing(rt, proj, fs, pal, ringW, SHELL_RADII[2] * 1.07f, -0.75f, -0.5f, true, ringA * 0.40f)
            ringsFrontDone = true
        }
        r.draw()
    }
    if (!ringsFrontDone) {
        for ((i, s) in SHELL_RADII.withIndex()) {
            drawOrbitRing(rt, proj, fs, pal, ringW, s, 0f, 0f, true, ringA * (1f - i * 0.15f))
        }
    }
    // The route paints above the nodes; its label rect blocks node labels.
    val geo = if (plan != null && plan.known && selected != null) routeGeometry(plan, posNow, relayPos) else null
    var routeRect: Rect? = null
    if (geo != null && plan != null) routeRect = drawRoute(proj, geo, plan, pal, glows, fs, measure)

    // ── Labels: selected first, then route, then by priority and front-most
    // depth, within the label budget; each tries four sides of its node.
    val sphereRadiusPx = proj.scaleAt(0f) * YOU_RADIUS
    // Lowest priority value first, then the front-most depth first.
    candidates.sortWith(compareBy({ it.prio }, { -it.z }))
    val placed = ArrayList<Rect>(listOfNotNull(routeRect))
    var budget = 0
    for (c in candidates) {
        // break is valid because the list is sorted: once the budget is spent, everything left is
        // ordinary.
        if (budget >= labelBudget && c.prio >= 0) break
        // Ordinary labels only for nodes facing the viewer.
        if (c.prio >= 0 && depthFactor(c.z) < 0.3f) continue
        // Labels behind the sphere stay off it.
        if (c.z < 0 && (c.anchor - cen).getDistance() < sphereRadiusPx * 1.05f) continue
        val text = measure(c.text)
        val padX = 6f * density
        val padY = 2f * density
        val w = text.size.width + padX * 2
        val h = text.size.height + padY * 2
        val g = c.gap
        // Sides are tried in order: below, above, right, left.
        val rects = listOf(
            labelRectAt(w, h, c.anchor.x - w / 2, c.anchor.y + g),
            labelRectAt(w, h, c.anchor.x - w / 2, c.anchor.y - g - h),
            labelRectAt(w, h, c.anchor.x + g, c.anchor.y - h / 2),
            labelRectAt(w, h, c.anchor.x - g - w, c.anchor.y - h / 2),
        )
        // Selected/route labels always draw, on the first side if crowded.
        val fit = rects.firstOrNull { r -> placed.none { it.overlaps(r) } }
            ?: if (c.prio >= 0) continue else rects[0]
        placed.add(fit)
        // Forced labels also use up budget, so they can leave no room for ordinary ones.
        budget++
        val bg = pal.labelBg.copy(alpha = pal.labelBg.alpha * c.alpha)
        drawRoundRect(bg, fit.topLeft, fit.size, CornerRadius(h / 2, h / 2))
        drawRoundRect(pal.labelLine.copy(alpha = c.alpha), fit.topLeft, fit.size, CornerRadius(h / 2, h / 2), style = Stroke(width = 1f * density))
        drawText(text, topLeft = fit.topLeft + Offset(padX, padY), alpha = c.alpha)
    }

    // Drawn last, so the pulse sits above labels and nodes.
    if (geo != null && plan != null && !reduced) {
        drawPulse(rt, proj, geo, if (plan.viaRelay) pal.green else pal.route, glows, fs)
    }
}

/* ── Layers ──────────────────────────────────────────────────────────────── */

/** One ring of [radius], tilted by [tiltX] then [tiltZ]. Draws only the part
 *  with projected depth >= 0 when [front], otherwise only the part behind. */
private fun DrawScope.drawOrbitRing(
    rt: OrbitRuntime,
    p: OrbitProjection,
    tmp: FloatArray,
    pal: OrbitPalette,
    width: Float,
    radius: Float,
    tiltX: Float,
    tiltZ: Float,
    front: Boolean,
    alpha: Float,
) {
    rt.path.reset()
    val cx = cos(tiltX)
    val sx = sin(tiltX)
    val cz = cos(tiltZ)
    val sz = sin(tiltZ)
    var moved = false
    // 97 points from 0 to 2π close the loop.
    val seg = 96
    for (i in 0..seg) {
        val a = (i * 2.0 * PI / seg).toFloat()
        val ex = cos(a) * radius
        val ez = sin(a) * radius
        val y1 = -ez * sx
        val z1 = ez * cx
        // Rotates the flat circle about X by tiltX, then about Z by tiltZ.
        p.project(ex * cz + z1 * sz, y1, -ex * sz + z1 * cz, tmp)
        // A point on the other side ends the current stroke. The next matching point starts a new
        // one with moveTo.
        if ((tmp[2] >= 0f) == front) {
            if (moved) rt.path.lineTo(tmp[0], tmp[1]) else rt.path.moveTo(tmp[0], tmp[1])
            moved = true
        } else {
            moved = false
        }
    }
    drawPath(rt.path, pal.ring.copy(alpha = alpha), style = Stroke(width = width, cap = StrokeCap.Round))
}

/** One node: bloom, selection/route ring, the disc with rim and highlight,
 *  the friend ring and the hub/verified badges. [presence] is already
 *  depth-folded by the gather pass. */
private fun DrawScope.drawOrbitNode(
    cx: Float,
    cy: Float,
    glows: Boolean,
    n: RingNode,
    r: Float,
    facing: Float,
    pal: OrbitPalette,
    base: Color,
    presence: Float,
    isSelected: Boolean,
    reduced: Boolean,
    t: Float,
    onRoute: Boolean,
    highContrast: Boolean,
) {
    val c = Offset(cx, cy)
    if (glows && !n.hidden) {
        // Light mode: strangers get a weaker bloom.
        val lift = if (pal.dark || n.friend || n.online) 1f else 0.35f
        // Bloom grows as a node turns away: 2.2r when fully facing, 3.6r when fully turned away.
        drawCircle(base.copy(alpha = (0.10f + 0.10f * facing) * presence * lift), r * (2.2f + 1.4f * (1 - facing)), c)
    }
    if (isSelected) {
        // The pulse runs from 0 to 1 at 4 rad/s (about 1.6 s per cycle), swinging the ring between
        // r + 5 dp and r + 7.5 dp.
        val pulse = if (reduced) 0f else 0.5f + 0.5f * sin(t * 4f)
        if (glows) drawCircle(
            Brush.radialGradient(listOf(base.copy(alpha = 0.45f), Color.Transparent), c, r * 4.2f),
            radius = r * 4.2f, center = c,
        )
        drawCircle(base.copy(alpha = 0.9f), radius = r + (5f + 2.5f * pulse) * density, center = c, style = Stroke(width = 1.6f * density))
    } else if (onRoute) {
        drawCircle(pal.route.copy(alpha = presence * 0.8f), radius = r + 4f * density, center = c, style = Stroke(width = 1.3f * density))
    }
    if (n.hidden) {
        // Hidden nodes: a plain flake.
        drawCircle(pal.stranger.copy(alpha = presence), r, c)
    } else {
        // The disc: base tone, soft rim, a top-left highlight.
        drawCircle(base.copy(alpha = presence), r, c)
        drawCircle(Color.Black.copy(alpha = presence * (if (pal.dark) 0.25f else 0.12f)), r, c, style = Stroke(width = r * 0.22f))
        drawCircle(Color.White.copy(alpha = presence * 0.55f), r * 0.38f, c + Offset(-r * 0.32f, -r * 0.36f))
        // Friends wear a pale second ring.
        if (n.friend && !n.online && !highContrast) {
            drawCircle(pal.friend2.copy(alpha = presence * 0.5f), r * 0.75f, c + Offset(r * 0.1f, r * 0.15f),
                style = Stroke(width = r * 0.18f))
        }
    }
    // Badges are drawn only on discs larger than 4.5 dp.
    if (r > 4.5f * density) {
        if (n.hub) hubAntenna(c, r, (r * 0.7f).coerceAtLeast(4f * density), pal.radar, presence)
        if (n.verified) checkBadge(c, r, (r * 1.05f).coerceIn(8f * density, 13f * density), pal.radar, presence)
    }
}

/** The relay glyph: optional glow, a ring when selected, and the relay square
 *  (pulsing while [connecting]). */
private fun DrawScope.drawOrbitRelay(
    glows: Boolean,
    pal: OrbitPalette,
    presence: Float,
    taper: Float,
    cx: Float,
    cy: Float,
    selected: String?,
    key: String?,
    connecting: Boolean,
) {
    if (glows) drawCircle(pal.green.copy(alpha = 0.16f * presence), taper * 1.3f, Offset(cx, cy))
    // The key check keeps a null selection from matching a missing relay key.
    if (selected == key && key != null) drawCircle(
        pal.green, radius = taper * 0.95f, center = Offset(cx, cy),
        style = Stroke(width = 1.6f * density),
    )
    relaySquare(Offset(cx, cy), taper, taper * 0.26f, pal.radar, connecting)
}

/** The central sphere ("you"): optional pulsing glow, a shaded body with rim
 *  and specular highlight, and the "Ty" caption below. */
private fun DrawScope.drawOrbitSphere(
    p: OrbitProjection,
    ambient: Boolean,
    t: Float,
    glows: Boolean,
    pal: OrbitPalette,
    cen: Offset,
    measure: (String) -> TextLayoutResult,
) {
    val sphereR = p.scaleAt(0f) * YOU_RADIUS
    // A 6% breathing of the glow radius, only with ambient motion.
    val pulse = if (ambient) 1f + 0.06f * sin(1.6f * t) else 1f

    if (glows) {
        drawCircle(
            Brush.radialGradient(
                listOf(pal.sphereGlow.copy(alpha = if (pal.dark) 0.5f else 0.32f), Color.Transparent),
                center = cen, radius = 3.2f * sphereR * pulse,
            ),
            radius = 3.2f * sphereR * pulse, center = cen,
        )
    }
    val light = cen + Offset(-sphereR * 0.38f, -sphereR * 0.42f)
    drawCircle(
        Brush.radialGradient(
            0f to pal.sphere[0], 0.22f to pal.sphere[1], 0.68f to pal.sphere[2], 1f to pal.sphere[3],
            center = light, radius = sphereR * 1.75f,
        ),
        radius = sphereR, center = cen,
    )
    drawCircle(pal.sphere[1].copy(alpha = 0.55f), sphereR, cen, style = Stroke(width = 1.2f * density))
    drawOval(
        Color.White.copy(alpha = 0.75f),
        topLeft = light - Offset(sphereR * 0.22f, sphereR * 0.14f),
        size = Size(sphereR * 0.44f, sphereR * 0.28f),
    )
    // "Ty" under the sphere, centered.
    val selfLabel = measure(tr("Ty"))
    drawText(
        selfLabel, color = pal.c.inkSecondary,
        topLeft = Offset(cen.x - selfLabel.size.width / 2f, cen.y + sphereR + 6f * density),
    )
}

/** A label rect of [w]×[h] at ([x], [y]) clamped into the canvas with a 2px margin. */
private fun DrawScope.labelRectAt(w: Float, h: Float, x: Float, y: Float): Rect =
    Rect(
        Offset(x.coerceIn(2f, (size.width - w - 2f).coerceAtLeast(2f)), y.coerceIn(2f, (size.height - h - 2f).coerceAtLeast(2f))),
        Size(w, h),
    )

/** The focused route: the polyline through [RouteGeometry.points], dashed
 *  marks for anonymous hops and, if present, their count label. Returns the
 *  label's rect, or null when there is none. */
private fun DrawScope.drawRoute(
    p: OrbitProjection,
    g: RouteGeometry,
    plan: RoutePlan,
    pal: OrbitPalette,
    glows: Boolean,
    tmp: FloatArray,
    measure: (String) -> TextLayoutResult,
): Rect? {
    val tone = if (plan.viaRelay) pal.green else pal.route
    val path = Path()
    for ((i, pt) in g.points.withIndex()) {
        p.project(pt, tmp)
        if (i == 0) path.moveTo(tmp[0], tmp[1]) else path.lineTo(tmp[0], tmp[1])
    }
    if (glows) drawPath(path, tone.copy(alpha = 0.22f), style = Stroke(width = 9f * density, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(path, tone.copy(alpha = 0.9f), style = Stroke(width = 2.6f * density, cap = StrokeCap.Round, join = StrokeJoin.Round))

    for (pt in g.anonymous) {
        p.project(pt, tmp)
        val rad = tmp[3] * 0.022f
        val c = Offset(tmp[0], tmp[1])
        drawCircle(pal.bgMid, rad, c)
        drawCircle(
            pal.stranger, rad, c,
            style = Stroke(width = 1.6f * density, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.5f * density, 2f * density))),
        )
    }
    val lp = g.anonymousLabelAt
    if (lp != null) {
        p.project(lp, tmp)
        val text = measure(
            if (plan.anonymous == 1) tr("ktoś w sieci") else tr("ktoś w sieci ×{0}", plan.anonymous),
        )
        val w = text.size.width + 12f * density
        val h = text.size.height + 4f * density
        val x = (tmp[0] - w / 2).coerceIn(2f, (size.width - w - 2f).coerceAtLeast(2f))
        val y = (tmp[1] - h - tmp[3] * 0.030f - 4f * density).coerceAtLeast(2f)
        val r = Rect(Offset(x, y), Size(w, h))
        drawRoundRect(pal.labelBg, r.topLeft, r.size, CornerRadius(h / 2, h / 2))
        drawRoundRect(pal.stranger.copy(alpha = 0.7f), r.topLeft, r.size, CornerRadius(h / 2, h / 2), style = Stroke(width = 1f * density, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * density, 2f * density))))
        drawText(text, color = pal.c.inkSecondary, topLeft = r.topLeft + Offset(6f * density, 2f * density))
        return r
    }
    return null
}

/** The route pulse: a comet with a fading tail runs along the route, then a
 *  ring expands at the target for 0.8 s before the cycle repeats. */
private fun DrawScope.drawPulse(
    rt: OrbitRuntime,
    p: OrbitProjection,
    g: RouteGeometry,
    tone: Color,
    glows: Boolean,
    tmp: FloatArray,
) {
    // Travel time grows with the number of links, within 0.9..3 s.
    val dur = (g.segments * 0.55f).coerceIn(0.9f, 3f)
    // One cycle is travel plus 0.8 s for the ring. Example: 3 segments give dur = 1.65 s and a
    // 2.45 s cycle, so 5 s after start the comet is at 0.1 s.
    val elapsed = ((rt.lastFrame - rt.pulseStart) / 1_000_000_000f).coerceAtLeast(0f) % (dur + 0.8f)
    if (elapsed <= dur) {
        val u = easeInOut(elapsed / dur)
        // The tail is drawn from the oldest point to the newest, so the head paints on top. Each
        // tail point lags 0.014 along the route.
        for (i in 9 downTo 0) {
            val tt = (u - i * 0.014f).coerceAtLeast(0f)
            p.project(along(g.points, tt), tmp)
            val a = Offset(tmp[0], tmp[1])
            val fade = 1f - i / 10f
            if (i == 0) {
                if (glows) drawCircle(
                    Brush.radialGradient(listOf(tone.copy(alpha = 0.85f), Color.Transparent), a, 16f * density),
                    radius = 16f * density, center = a,
                )
                drawCircle(Color.White, 3.6f * density, a)
            } else {
                drawCircle(tone.copy(alpha = 0.55f * fade), 3.2f * density * fade, a)
            }
        }
        return
    }

    // Arrival ring at the target.
    val after = (elapsed - dur) / 0.8f
    p.project(g.points.last(), tmp)
    val c = Offset(tmp[0], tmp[1])
    val q = 1f - after
    drawCircle(tone.copy(alpha = q * 0.7f), (8f + 26f * after) * density, c, style = Stroke(width = 2f * density))
}

/* ── Route geometry ──────────────────────────────────────────────────────── */

/** The route's polyline, the anonymous-hop marks and their label point, or
 *  null when the plan is unknown or a waypoint has no position. */
fun routeGeometry(plan: RoutePlan, posOf: Map<String, Vec3>, relayPos: Vec3?): RouteGeometry? {
    if (!plan.known) return null
    val capN = 14
    val pts = mutableListOf<Vec3>()
    // The index of the point just before the anonymous step. The leg from it to the next point
    // carries the marks. It stays -1 when no anonymous step exists, or when that step comes first.
    var lastStart = -1
    var anonymous = 0
    for (s in plan.steps) when (s) {
        RouteStep.You -> pts.add(Vec3.ZERO)
        is RouteStep.Known -> pts.add(posOf[s.node.key] ?: return null)
        is RouteStep.Relay -> pts.add(relayPos ?: return null)
        is RouteStep.Anonymous -> {
            // Only the last anonymous step's count is kept.
            anonymous = s.count
            lastStart = pts.size - 1
        }
        is RouteStep.Target -> pts.add(posOf[s.node.key] ?: return null)
    }

    val out = mutableListOf<Vec3>()
    val anon = mutableListOf<Vec3>()
    var anonLabel: Vec3? = null
    // Fewer than two points means no legs, and the polyline stays empty.
    for (i in 0 until pts.size - 1) {
        val a = pts[i]
        val b = pts[i + 1]
        val fromC = a.length() < 0.001f
        val bulge = if (fromC) CENTER_BULGE else EDGE_BULGE
        var arcPts = arc(a, b, capN, bulge)
        // A leg from the center starts where it leaves the globe.
        if (fromC) {
            val off = leaveSphere(b)
            // Sample k is treated as fraction k/14 along the leg, matching capN, so samples inside
            // the globe are dropped.
            val hugged = arcPts.filterIndexed { k, _ -> k / 14f >= off - 0.0001f }
            // If every sample would be dropped, the full leg is kept.
            if (hugged.isNotEmpty()) arcPts = hugged
        }
        if (i == lastStart && anonymous > 0) {
            // At most 5 marks. The label goes on the middle one.
            val chips = inside(arcPts, anonymous.coerceAtMost(5))
            anon.addAll(chips)
            anonLabel = chips[chips.size / 2]
        }
        // Later legs drop their first point, which repeats the previous leg's last point.
        if (out.isEmpty()) out.addAll(arcPts) else out.addAll(arcPts.drop(1))
    }
    // At least one link, so the pulse timing has a positive length to work with.
    return RouteGeometry(out, anon, anonLabel, plan.links.coerceAtLeast(1))
}

/** The control point of the quadratic Bezier from [a] to [b]: the chord
 *  midpoint pushed outward by [bulge]; from or to the center, it is pushed
 *  sideways instead. */
private fun arcControl(a: Vec3, b: Vec3, bulge: Float, out: FloatArray) {
    val mx = (a.x + b.x) * 0.5f
    val my = (a.y + b.y) * 0.5f
    val mz = (a.z + b.z) * 0.5f
    val ra = a.length()
    val rb = b.length()
    // With a center endpoint, the midpoint is pushed sideways in the x–z plane: the other end's
    // (x, z) turned 90° to (z, -x). An end on the y axis falls back to +x.
    if (ra < 0.001f || rb < 0.001f) {
        val c0 = if (ra < 0.001f) b else a
        var ux = c0.z
        var uz = -c0.x
        val uh = hypot(ux, uz)
        if (uh < 0.001f) {
            ux = 1f; uz = 0f
        } else {
            ux /= uh; uz /= uh
        }
        // The sideways push scales with the distance to the outer end.
        val lift = c0.length() * bulge
        out[0] = mx + ux * lift
        out[1] = my
        out[2] = mz + uz * lift
        return
    }
    // The midpoint is pushed radially to at least the larger end radius times (1 + bulge).
    // Example: a = (1, 0, 0), b = (0, 0, 1), bulge 0.16 gives midpoint length 0.707 and target
    // 1.16, so the control point is (0.82, 0, 0.82).
    val chord = max(sqrt(mx * mx + my * my + mz * mz), 0.0001f)
    val m = max(max(ra, rb) * (1f + bulge), chord)
    out[0] = mx / chord * m
    out[1] = my / chord * m
    out[2] = mz / chord * m
}

/** Trace the arc from a→b into [path] (screen coordinates) and return the
 *  average projected depth of its samples.
 *
 *  [from] (default 0) starts the trace at that fraction of the curve.
 */
private fun arcPath(
    path: Path,
    p: OrbitProjection,
    a: Vec3,
    b: Vec3,
    bulge: Float,
    ctl: FloatArray,
    tmp: FloatArray,
    from: Float = 0f,
    segsN: Int = 14,
): Float {
    arcControl(a, b, bulge, ctl)
    path.reset()
    var zsum = 0f
    for (s in 0..segsN) {
        // Samples are spaced evenly from [from] to 1: 15 samples with the default segsN.
        val tt = from + (1 - from) * s / segsN
        p.project(bez(a.x, ctl[0], b.x, tt), bez(a.y, ctl[1], b.y, tt), bez(a.z, ctl[2], b.z, tt), tmp)
        if (s == 0) path.moveTo(tmp[0], tmp[1]) else path.lineTo(tmp[0], tmp[1])
        zsum += tmp[2]
    }
    // The mean depth of the samples, which callers feed to depthFactor to weight line alpha and
    // width.
    return zsum / (segsN + 1)
}

/** One point of [arcPath]'s curve, same control point. */
private fun arcPoint(a: Vec3, b: Vec3, bulge: Float, t: Float, ctl: FloatArray): Vec3 {
    arcControl(a, b, bulge, ctl)
    return Vec3(bez(a.x, ctl[0], b.x, t), bez(a.y, ctl[1], b.y, t), bez(a.z, ctl[2], b.z, t))
}

/** The curve fraction at which a line from the center toward [to] leaves the globe. */
private fun leaveSphere(to: Vec3): Float =
    (0.1495f / to.length().coerceAtLeast(0.01f)).coerceIn(0f, 0.9f)

/* ── Math ────────────────────────────────────────────────────────────────── */

private fun bez(a: Float, c: Float, b: Float, t: Float): Float {
    val k = 1 - t
    // A quadratic Bezier in one coordinate: a at t = 0, b at t = 1, pulled toward c in between.
    return k * k * a + 2 * k * t * c + t * t * b
}
