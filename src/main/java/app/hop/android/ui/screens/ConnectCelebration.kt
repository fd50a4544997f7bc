/*
 * Shows a full-screen celebration dialog after a connection is made, driving a Canvas animation
 * and fading text from one millisecond clock. A produceState coroutine reads frame times, turns
 * them into milliseconds since the first frame, fires the haptic when the ConnectTimeline says so,
 * and stops once the timeline needs no more frames; under reduced motion it jumps straight to the
 * settled time. On each frame, drawConnection asks the timeline for the phase and its progress,
 * places the two dots, and paints hints, thread, ring, sparks, dots and check badge in that order,
 * so later layers cover earlier ones. Text under the canvas fades by the timeline's text alpha,
 * and the buttons below dismiss, open a message or undo the verification.
 */
package app.hop.android.ui.screens

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.hop.android.i18n.tr
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.initials
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.verify.ConnectTimeline
import app.hop.android.verify.Connection
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Colors of the two dots and of the thread drawn between them.
private val ThreadBlue = Color(0xFF1F6BFF)
private val ThreadCyan = Color(0xFF19B4EE)

/**
 * The connection celebration: a full-screen dialog shown after a successful
 * key verification, for every role (scanner, scanned, mutual). The two dots
 * approach, merge and link with a thread and sparks; the check badge springs
 * in; the headline, ID, status line and hint fade in, followed by the actions.
 *
 * Animates only while it lives; under reduced motion it renders the settled
 * state immediately, with the haptic delivered once.
 */
@Composable
fun ConnectCelebration(
    connection: Connection,
    selfName: String,
    hideHint: Boolean,
    onWrite: (String) -> Unit,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Hop.c
    val motion = Hop.motion
    // Rebuilt only when the connection id or the reduced-motion setting changes, so recompositions
    // caused by the ticking clock keep the same timeline; a CONFIRMED connection builds its
    // timeline with fromMerge set.
    val timeline = remember(connection.id, motion.reduced) {
        ConnectTimeline(motion.reduced, fromMerge = connection.kind == Connection.Kind.CONFIRMED)
    }
    val view = LocalView.current

    // Restarts whenever the connection id, reduced motion or looping changes; the initial value
    // matches the branch below, so the first composition under reduced motion already draws the
    // settled frame.
    val timeMs by produceState(
        initialValue = if (motion.reduced) timeline.settledAtMs else 0L,
        connection.id,
        motion.reduced,
        motion.loops,
    ) {
        if (timeline.reduced) {
            value = timeline.settledAtMs
            // With no earlier frame, -1 is passed as the previous time, and the haptic, if due,
            // fires once before the coroutine returns.
            if (timeline.hapticDue(-1, value)) tick(view)
            return@produceState
        }
        // The first frame's timestamp becomes time zero, so the animation counts from its first
        // drawn frame rather than from composition.
        val start = withFrameNanos { it }
        var prev = -1L
        while (true) {
            val frame = withFrameNanos { it }
            // Nanoseconds become whole milliseconds by integer division, e.g. a frame 16,666,667
            // ns after start gives 16.
            val t = (frame - start) / 1_000_000
            // hapticDue gets the previous frame's time and this one; prev starts at -1 for the
            // first pass and is updated only after the check.
            if (timeline.hapticDue(prev, t)) tick(view)
            value = t
            prev = t
            // When needsFrames returns false for this time and loop setting, the loop ends and
            // timeMs keeps its last value.
            if (!timeline.needsFrames(t, motion.loops)) break
        }
    }

    // Status line text and color by kind and state: for I_SCANNED the confirmed flag is checked
    // before waiting, so a connection with both shows the confirmed text; every other kind gets
    // the both-phones text.
    val sub: Pair<String, Color>? = when {
        connection.kind == Connection.Kind.I_SCANNED && connection.confirmed ->
            tr("{0} potwierdził(a) znajomość", connection.name) to colors.cyan
        connection.kind == Connection.Kind.I_SCANNED && connection.waiting ->
            tr("Czekam na potwierdzenie z telefonu tej osoby…") to colors.inkSecondary
        connection.kind == Connection.Kind.I_SCANNED ->
            tr("Teraz niech ta osoba zeskanuje Twój kod — wtedy oboje macie pewność.") to
                colors.inkSecondary
        else -> tr("Zweryfikowani na obu telefonach: widzicie się jako zweryfikowani znajomi.") to
            colors.inkSecondary
    }
    // The name hint shows for every kind except I_SCANNED, which shows it only once confirmed;
    // hideHint can still suppress it below.
    val hintVisible = connection.kind != Connection.Kind.I_SCANNED || connection.confirmed

    // With the platform default width and system-window fitting turned off, the dialog can span
    // the whole screen, and systemBarsPadding below keeps the content clear of the bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            Modifier.fillMaxSize().background(colors.bgBase).systemBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Content is capped at 520 dp wide and scrolls when the screen is too short for
            // canvas, text and buttons together.
            Column(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Space.margin, vertical = Space.s24),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val measurer = rememberTextMeasurer()
                val initialsStyle = Hop.t.bodyStrong.copy(color = Color.White)
                // A blank self name falls back to the tr("Ty") text before initials are taken.
                val youText = initials(selfName.ifBlank { tr("Ty") })
                val otherText = initials(connection.name)
                // Glows are drawn only when motion settings allow them and high contrast is off.
                val glowsOn = motion.glows && !colors.highContrast
                val canvasHeight = 240.dp
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(canvasHeight)
                        .semantics { contentDescription = headline(connection) },
                ) {
                    drawConnection(
                        timeline = timeline, timeMs = timeMs,
                        leftText = youText, rightText = otherText,
                        measurer = measurer, initialsStyle = initialsStyle,
                        glowsOn = glowsOn, loops = motion.loops, dark = colors.isDark,
                    )
                }

                Spacer(Modifier.height(Space.s16))

                // Headline, ID, status line and hint fade and rise in.
                val tAlpha = timeline.textAlpha(timeMs)
                // The text starts 12 dp low and rises as alpha grows: at tAlpha 0.25 it sits (1 -
                // 0.25) * 12 = 9 dp down, converted to pixels by density inside graphicsLayer.
                val rise = (1f - tAlpha) * 12f
                // The translation moves only the drawn text, not its layout space, so the buttons
                // below do not shift during the rise.
                Column(
                    modifier = Modifier.graphicsLayer {
                        alpha = tAlpha
                        translationY = rise * density
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = headline(connection),
                        style = Hop.t.titleL,
                        color = colors.inkPrimary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.semantics {
                            heading()
                            // The headline is announced as a polite live region.
                            liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
                        },
                    )
                    Spacer(Modifier.height(Space.s8))
                    Text(
                        text = "ID ${connection.fingerprint}",
                        style = Hop.t.dataMono,
                        color = colors.inkSecondary,
                        textAlign = TextAlign.Center,
                    )
                    if (sub != null) {
                        Spacer(Modifier.height(Space.s12))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            // The glyph and the text reach the screen reader as
                            // one sentence, not two fragments.
                            modifier = Modifier.semantics(mergeDescendants = true) {
                                liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
                            },
                        ) {
                            // The check glyph precedes the status text only for confirmed
                            // connections.
                            if (connection.confirmed) {
                                Glyph(G.CHECK, tint = colors.cyan, size = 16.dp)
                                Spacer(Modifier.width(6.dp))
                            }
                            Text(
                                text = sub.first,
                                style = Hop.t.body,
                                color = sub.second,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    if (hintVisible && !hideHint) {
                        Spacer(Modifier.height(Space.s12))
                        Text(
                            text = tr(
                                "Możecie teraz pokazać sobie imiona i nazwiska: " +
                                    "dodaj swoje w Ty → Edytuj. Zobaczą je tylko zweryfikowani znajomi.",
                            ),
                            style = Hop.t.bodyS,
                            color = colors.inkTertiary,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                Spacer(Modifier.height(Space.s32))

                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Dismisses the dialog first, then hands the connection key to onWrite.
                    PrimaryButton(tr("Napisz wiadomość"), { onDismiss(); onWrite(connection.key) }, Modifier.fillMaxWidth())
                    SecondaryButton(tr("Gotowe"), onDismiss, Modifier.fillMaxWidth())
                    // Undo is offered only for SCANNED_ME connections.
                    if (connection.kind == Connection.Kind.SCANNED_ME) {
                        TextAction(
                            tr("To nie ta osoba? Cofnij weryfikację"),
                            onUndo,
                            color = colors.inkSecondary,
                            style = Hop.t.body,
                        )
                    }
                }
            }
        }
    }
}

// ── Painter ──────────────────────────────────────────────────────────────────────

/** Confirmation haptic; falls back to a keyboard tap below API 30. */
private fun tick(view: View) {
    @Suppress("DEPRECATION")
    view.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP)
}

/**
 * 28 sparks built once from a fixed seed, so every celebration throws the same pattern. Angles are
 * spread evenly round the circle (i / 28 of a turn) plus up to 0.35 rad jitter; distance is 0.55
 * to 1.15 of the travel length, radius 1.6 to 4.2 dp, tint a 0 to 1 blend from blue to cyan, delay
 * up to 0.18 of link progress.
 */
private val PARTICLES: List<Particle> = run {
    val rnd = Random(1035)
    List(28) { i ->
        Particle(
            angle = (i / 28f) * 2 * PI.toFloat() + rnd.nextFloat() * 0.35f,
            distance = 0.55f + rnd.nextFloat() * 0.6f,
            radius = 1.6f + rnd.nextFloat() * 2.6f,
            tint = rnd.nextFloat(),
            delay = rnd.nextFloat() * 0.18f,
        )
    }
}

/**
 * The when has no else, so it must cover every Connection.Kind; I_SCANNED picks its wording from
 * oneSided. Used both as the visible title and as the canvas description.
 */
private fun headline(connection: Connection): String = when (connection.kind) {
    Connection.Kind.SCANNED_ME ->
        tr("{0} zeskanował(a) Twój kod — jesteście znajomymi", connection.name)
    Connection.Kind.CONFIRMED ->
        tr("{0} potwierdził(a) znajomość", connection.name)
    Connection.Kind.I_SCANNED ->
        if (connection.oneSided) tr("{0} jest teraz zweryfikowanym kontaktem.", connection.name)
        else tr("Ty i {0} jesteście teraz znajomymi", connection.name)
}

/**
 * Per-channel linear blend including alpha: f = 0 gives a, f = 1 gives b, f = 0.25 lies a quarter
 * of the way from a to b.
 */
private fun mixColor(a: Color, b: Color, f: Float): Color = Color(
    red = lerp(a.red, b.red, f),
    green = lerp(a.green, b.green, f),
    blue = lerp(a.blue, b.blue, f),
    alpha = lerp(a.alpha, b.alpha, f),
)

/**
 * Paints one frame from the timeline's phase and progress at timeMs. Layers go in order: edge
 * hints, thread, handshake ring, sparks, dots, check badge, so the dots cover the thread's ends
 * and the badge sits on top at the centre.
 */
private fun DrawScope.drawConnection(
    timeline: ConnectTimeline,
    timeMs: Long,
    leftText: String,
    rightText: String,
    measurer: androidx.compose.ui.text.TextMeasurer,
    initialsStyle: androidx.compose.ui.text.TextStyle,
    glowsOn: Boolean,
    loops: Boolean,
    dark: Boolean,
) {
    // p is the timeline's progress within the current phase and drives every phase-dependent value
    // below.
    val phase = timeline.phase(timeMs)
    val p = timeline.progress(timeMs)
    val cx = size.width / 2f
    val cy = size.height / 2f
    val center = Offset(cx, cy)

    // ── Geometry ────────────────────────────────────────────────────────────
    val dotR = 26.dp.toPx()
    val linkedHalf = 70.dp.toPx()
    // Worked example at density 1 and 400 px width: dotR 26, insetStart 32 + 26 = 58, insetEnd 400
    // - 32 - 26 = 342, mergeHalf 9.1, so during the merge the dot centres sit 18.2 px apart and
    // overlap heavily.
    val insetStart = size.width * 0.08f + dotR
    val insetEnd = size.width - size.width * 0.08f - dotR
    val mergeHalf = dotR * 0.35f

    val leftX: Float
    val rightX: Float
    // Dot centres by phase: approach eases from the insets to the merge overlap, merge holds them
    // overlapping, link spreads them to linkedHalf, settled holds them there.
    when (phase) {
        ConnectTimeline.Phase.APPROACH -> {
            val e = easeInOut(p)
            leftX = lerp(insetStart, cx - mergeHalf, e)
            rightX = lerp(insetEnd, cx + mergeHalf, e)
        }
        ConnectTimeline.Phase.MERGE -> {
            leftX = cx - mergeHalf
            rightX = cx + mergeHalf
        }
        ConnectTimeline.Phase.LINK -> {
            // The eased value is clamped to 0..1 before pop, and the dots spread from the overlap
            // out to linkedHalf on either side of centre.
            val s = pop(easeOut(p).coerceIn(0f, 1f))
            leftX = lerp(cx - mergeHalf, cx - linkedHalf, s)
            rightX = lerp(cx + mergeHalf, cx + linkedHalf, s)
        }
        ConnectTimeline.Phase.SETTLED -> {
            leftX = cx - linkedHalf
            rightX = cx + linkedHalf
        }
    }
    val leftC = Offset(leftX, cy)
    val rightC = Offset(rightX, cy)

    // Time since settling, never negative, drives the breathing.
    val settledFor = (timeMs - timeline.settledAtMs).coerceAtLeast(0)
    // Breathing runs only when settled and looping, as a sine with an 1800 ms period between 0 and
    // 1: 450 ms after settling gives 1, 900 ms gives 0.5, 1350 ms gives 0; otherwise it stays at
    // the middle value 0.5.
    val breathe = if (phase == ConnectTimeline.Phase.SETTLED && loops)
        0.5f + 0.5f * sin(settledFor / 900f * PI.toFloat()) else 0.5f

    // Faint hints from the screen edges toward the dots.
    if (phase == ConnectTimeline.Phase.APPROACH) {
        // Hint opacity falls from 0.7 at p = 0 to 0.42 at p = 1.
        val fade = 0.7f * (1f - 0.4f * p)
        // hintL and hintR sit at the 8% edge margins, so each hint runs from the margin to its dot
        // centre, transparent at the edge and strongest at the dot.
        val hintL = insetStart - dotR
        val hintR = insetEnd + dotR
        drawLine(
            Brush.horizontalGradient(listOf(ThreadBlue.copy(alpha = 0f), ThreadBlue.copy(alpha = fade)), hintL, leftC.x),
            Offset(hintL, cy), leftC, strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round,
        )
        drawLine(
            Brush.horizontalGradient(listOf(ThreadCyan.copy(alpha = fade), ThreadCyan.copy(alpha = 0f)), rightC.x, hintR),
            rightC, Offset(hintR, cy), strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round,
        )
    }

    // The thread itself.
    if (phase == ConnectTimeline.Phase.LINK || phase == ConnectTimeline.Phase.SETTLED) {
        // The thread fades in with eased link progress and is fully opaque once settled. Its
        // gradient spans the current dot positions, so blue always starts at the left dot and cyan
        // ends at the right.
        val threadAlpha = if (phase == ConnectTimeline.Phase.LINK) easeOut(p) else 1f
        val thread = Brush.horizontalGradient(listOf(ThreadBlue, ThreadCyan), leftC.x, rightC.x)
        // The glow under the thread widens and brightens with breathing: at 0.5 it is 20 dp wide
        // at alpha 0.22 times threadAlpha.
        if (glowsOn) {
            drawLine(
                thread, leftC, rightC,
                strokeWidth = (16f + 8f * breathe).dp.toPx(), cap = StrokeCap.Round,
                alpha = (0.16f + 0.12f * breathe) * threadAlpha,
            )
        }
        drawLine(thread, leftC, rightC, strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round, alpha = threadAlpha)
    }

    // Handshake ring on merge.
    if (phase == ConnectTimeline.Phase.MERGE || (phase == ConnectTimeline.Phase.LINK && p < 0.5f)) {
        // rp joins the two phases without a jump: the merge maps p to p * 0.6, the link maps p
        // 0..0.5 to 0.6..1.0. At link p = 0.25 it is 0.8, giving ring alpha 0.2, and the ring has
        // fully faded when the link reaches 0.5.
        val rp = if (phase == ConnectTimeline.Phase.MERGE) p * 0.6f else 0.6f + p * 0.8f
        // The radius grows from one dot radius to 3.6 times it.
        val ringR = lerp(dotR, dotR * 3.6f, easeOut(rp.coerceIn(0f, 1f)))
        val ringAlpha = (1f - rp).coerceIn(0f, 1f)
        if (glowsOn) {
            drawCircle(
                Brush.radialGradient(
                    listOf(Color.White.copy(alpha = if (dark) 0.55f else 0.9f), ThreadCyan.copy(alpha = 0.45f), Color.Transparent),
                    center, ringR,
                ),
                radius = ringR, center = center, alpha = ringAlpha,
            )
        }
        drawCircle(
            ThreadCyan.copy(alpha = ringAlpha * 0.8f), radius = ringR, center = center,
            style = Stroke(width = 2.5.dp.toPx()),
        )
    }

    // Sparks.
    if (phase == ConnectTimeline.Phase.LINK) {
        // Sparks travel up to 55% of the canvas's smaller side, scaled by each particle's
        // distance.
        val travel = size.minDimension * 0.55f
        for (pt in PARTICLES) {
            // Each spark's own progress begins after its delay and is stretched to end with the
            // link: delay 0.1 at p = 0.55 gives 0.45 / 0.9 = 0.5.
            val lp = ((p - pt.delay) / (1f - pt.delay)).coerceIn(0f, 1f)
            // Sparks not yet started or already finished are skipped rather than drawn.
            if (lp <= 0f || lp >= 1f) continue
            val d = pt.distance * travel * easeOut(lp)
            // Vertical spread is scaled by 0.8, flattening the burst into an ellipse.
            val pc = Offset(cx + cos(pt.angle) * d, cy + sin(pt.angle) * d * 0.8f)
            // Each spark shrinks toward half its radius and fades from 0.95 toward 0 as its own
            // progress runs out.
            drawCircle(
                mixColor(ThreadBlue, ThreadCyan, pt.tint),
                radius = pt.radius.dp.toPx() * (1f - lp * 0.5f),
                center = pc, alpha = (1f - lp) * 0.95f,
            )
        }
    }

    // ── The dots ────────────────────────────────────────────────────────────
    val swell = if (phase == ConnectTimeline.Phase.MERGE) 1f + 0.12f * sin(p * PI.toFloat()) else 1f
    // dotAlpha reaches only the initials inside drawDot: they fade out through the merge and back
    // in during the link, while the discs stay opaque.
    val dotAlpha = when (phase) {
        ConnectTimeline.Phase.MERGE -> 1f - p
        ConnectTimeline.Phase.LINK -> p
        else -> 1f
    }
    // During the merge both dots swell by a sine bump that peaks at 1.12 times their radius at p =
    // 0.5.
    val r = dotR * swell
    drawDot(leftC, r, ThreadBlue, glowsOn, breathe, leftText, measurer, initialsStyle, dotAlpha)
    drawDot(rightC, r, ThreadCyan, glowsOn, breathe, rightText, measurer, initialsStyle, dotAlpha)

    // The check badge, springing in during the link.
    val checkT = when (phase) {
        // The badge waits until link progress 0.45, then maps the rest onto 0..1 before pop: p =
        // 0.725 gives (0.725 - 0.45) / 0.55 = 0.5.
        ConnectTimeline.Phase.LINK -> pop(((p - 0.45f) / 0.55f).coerceIn(0f, 1f))
        ConnectTimeline.Phase.SETTLED -> 1f
        else -> 0f
    }
    // A zero scale skips drawing, so no badge appears during approach or merge.
    if (checkT > 0f) drawCheck(center, checkT, dark)
}

/**
 * Draws one dot: an optional glow reaching 2.2 radii, a diagonal gradient fill from the base color
 * to a 25% white mix, a white 3 dp ring, then the centred initials. The alpha argument applies
 * only to the text.
 */
private fun DrawScope.drawDot(
    c: Offset,
    r: Float,
    base: Color,
    glowsOn: Boolean,
    breathe: Float,
    text: String,
    measurer: androidx.compose.ui.text.TextMeasurer,
    initialsStyle: androidx.compose.ui.text.TextStyle,
    alpha: Float,
) {
    if (glowsOn) {
        drawCircle(
            Brush.radialGradient(listOf(base.copy(alpha = 0.3f + 0.1f * breathe), Color.Transparent), c, r * 2.2f),
            radius = r * 2.2f, center = c,
        )
    }
    drawCircle(
        Brush.linearGradient(listOf(base, mixColor(base, Color.White, 0.25f)), Offset(c.x - r, c.y - r), Offset(c.x + r, c.y + r)),
        radius = r, center = c,
    )
    drawCircle(Color.White.copy(alpha = 0.9f), radius = r, center = c, style = Stroke(width = 3.dp.toPx()))
    if (alpha > 0f) {
        // Text is measured on each call, and its measured size centres it on the dot.
        val layout = measurer.measure(text, initialsStyle)
        drawText(
            layout,
            topLeft = Offset(c.x - layout.size.width / 2f, c.y - layout.size.height / 2f),
            alpha = alpha.coerceIn(0f, 1f),
        )
    }
}

/**
 * Draws the check badge scaled by s: a backing disc 3 dp times s wider than the badge, a
 * blue-to-cyan disc of 15 dp times s, and a white tick whose stroke also scales with s. At s = 0.5
 * the coloured disc has a 7.5 dp radius.
 */
private fun DrawScope.drawCheck(c: Offset, s: Float, dark: Boolean) {
    val r = 15.dp.toPx() * s
    // Backing disc behind the badge.
    drawCircle(if (dark) Color(0xFF04121A) else Color.White, radius = r + 3.dp.toPx() * s, center = c)
    drawCircle(
        Brush.linearGradient(listOf(ThreadBlue, ThreadCyan), Offset(c.x - r, c.y), Offset(c.x + r, c.y)),
        radius = r, center = c,
    )
    // The tick's three points are fractions of r, so the mark keeps its shape while the badge
    // grows.
    val tick = Path().apply {
        moveTo(c.x - r * 0.42f, c.y + r * 0.02f)
        lineTo(c.x - r * 0.1f, c.y + r * 0.34f)
        lineTo(c.x + r * 0.46f, c.y - r * 0.32f)
    }
    drawPath(
        tick, Color.White,
        style = Stroke(width = 2.6.dp.toPx() * s, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/**
 * Holds one spark's fixed parameters: angle in radians, distance as a fraction of the travel
 * length, radius in dp, tint as a blue-to-cyan fraction, delay as a fraction of link progress.
 */
private class Particle(angle: Float, distance: Float, radius: Float, tint: Float, delay: Float) {
    val angle = angle; val distance = distance; val radius = radius; val tint = tint; val delay = delay
}
