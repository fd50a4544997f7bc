package app.hop.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// A sealed letter passed along a chain of four people; the two in the middle
// get a padlock badge once the letter has gone through them.
private fun DrawScope.drawSceneSealed(
    measurer: TextMeasurer,
    style: TextStyle,
    noteStyle: TextStyle,
    state: State<Float>
) {
    val t by state
    val w = size.width
    val rowY = size.height * 0.58f
    val people = listOf(0.1f, 0.37f, 0.63f, 0.9f).map { Offset(it * w, rowY) }
    for (i in 0 until 3) {
        val start = i * 0.25f
        // Threads draw one after another: 0.2–0.45, 0.45–0.7, then 0.7–0.95. All finish before the
        // letter leaves at 1.1.
        thread(people[i], people[i + 1], easeInOut(prog(t, 0.2f + start, start + 0.45f)), alpha = 0.9f)
    }
    // Time windows in which the letter travels from one person to the next.
    val hops = listOf(1.1f to 1.8f, 2.1f to 2.8f, 3.1f to 3.8f)
    // The letter waits at each person between hops. The last branch covers both the final hop and
    // everything after it, so it has no upper bound.
    val letterAt = when {
        t < hops[0].first -> people[0]
        t < hops[0].second -> lerpO(people[0], people[1], easeInOut(prog(t, hops[0].first, hops[0].second)))
        t < hops[1].first -> people[1]
        t < hops[1].second -> lerpO(people[1], people[2], easeInOut(prog(t, hops[1].first, hops[1].second)))
        t < hops[2].first -> people[2]
        else -> lerpO(people[2], people[3], easeInOut(prog(t, hops[2].first, hops[2].second)))
    }
    people.forEachIndexed { i, c ->
        val relay = i == 1 || i == 2
        val delay = i * 0.12f
        val scale = pop(prog(t, delay + 0.05f, delay + 0.4f))
        // Sender, and the last person once the letter has arrived.
        val highlight = if (i == 0 || (i == 3 && t >= 3.8f)) 1f else 0f
        person(c, scale, highlight)
        if (relay) {
            // Person 1 gets the padlock when hop 0 ends (1.8); person 2 gets it when hop 1 ends
            // (2.8). Each badge starts 0.05 before arrival.
            val passedAt = (if (i == 1) hops[0] else hops[1]).second
            val lock = pop(prog(t, passedAt - 0.05f, passedAt + 0.3f))
            if (lock > 0f) {
                drawCircle(Color.White, 15.dp.toPx() * lock, c + Offset(0f, -44.dp.toPx()))
                drawCircle(
                    Color(0xFFE4E9F1), 15.dp.toPx() * lock, c + Offset(0f, -44.dp.toPx()),
                    style = Stroke(1.5.dp.toPx())
                )
                padlock(c + Offset(0f, -43.dp.toPx()), lock, AdPalette.ink2)
            }
        }
    }
    label(measurer, tr("Ty"), people[0] + Offset(0f, 26.dp.toPx()), style, prog(t, 0.2f, 0.6f))
    label(
        measurer, "obcy", people[1] + Offset(0f, 26.dp.toPx()),
        style.copy(color = AdPalette.ink2), prog(t, 0.3f, 0.7f)
    )
    label(
        measurer, "obcy", people[2] + Offset(0f, 26.dp.toPx()),
        style.copy(color = AdPalette.ink2), prog(t, 0.4f, 0.8f)
    )
    label(measurer, "Ola", people[3] + Offset(0f, 26.dp.toPx()), style, prog(t, 0.5f, 0.9f))
    val open = prog(t, 3.9f, 4.3f)
    // The envelope pops in over 0.8–1.1 and opens over 3.9–4.3, just after it arrives at 3.8. It
    // shrinks away over 4.6–4.8 while the reply pops in.
    envelope(letterAt, pop(prog(t, 0.8f, 1.1f)) * (1f - prog(t, 4.6f, 4.8f)), true, open)
    val replyScale = pop(prog(t, 4.4f, 4.8f))
    pill(
        measurer, tr("Cześć! Jestem przy scenie B"),
        Offset(0.62f * w, rowY - 80.dp.toPx()), style, prog(t, 4.4f, 4.6f), replyScale
    )
    // The note shows while the letter is with the two middle people.
    pill(
        measurer, tr("nie widzą treści"),
        Offset(w * 0.5f, rowY + 70.dp.toPx()), noteStyle, prog(t, 2.0f, 2.3f), pop(prog(t, 2.0f, 2.4f))
    )
}

@Composable
fun SceneSos(visible: Boolean, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val time = rememberSceneTime(visible, 9f, 3.2f, 5.4f, reduced)
    val measurer = rememberTextMeasurer()
    val pillStyle = Hop.t.sosButton.copy(color = Color.White, fontSize = Hop.t.titleL.fontSize)
    val captionStyle = Hop.t.bodyStrong.copy(color = Color(0xFFE8EEF8))
    val tagStyle = Hop.t.chip.copy(color = Color(0xFFC9D6EA))
    // City skyline in unit coordinates: buildings side by side, each with a grid of windows.
    val buildings = remember {
        // A fixed seed gives the same skyline every time it is built.
        val rng = kotlin.random.Random(5)
        buildList {
            // The row starts at -0.02 and stops only past 1.02, so buildings overrun both edges;
            // clipToBounds trims them.
            var x = -0.02f
            while (x < 1.02f) {
                // Width is 0.07–0.15 and height is 0.12–0.34 of the canvas.
                val w = 0.07f + rng.nextFloat() * 0.08f
                val h = 0.12f + rng.nextFloat() * 0.22f
                // windows: (offset within building, random seed)
                val windows = buildList {
                    var wy = 0.025f
                    // Windows sit on a 0.022 × 0.035 grid. The loop bounds keep a margin inside
                    // the building.
                    while (wy < h - 0.02f) {
                        var wxp = 0.012f
                        while (wxp < w - 0.015f) {
                            add(Offset(wxp, wy) to rng.nextFloat())
                            wxp += 0.022f
                        }
                        wy += 0.035f
                    }
                }
                add(Building(x, w, h, windows))
                x += w + 0.008f
            }
        }
    }
    // Points scattered on a flattened ring around the centre.
    val sparks = remember {
        val rng = kotlin.random.Random(9)
        List(14) {
            val ang = rng.nextFloat() * PI.toFloat() * 2f
            val d = 0.22f + rng.nextFloat() * 0.26f
            // d is 0.22–0.48; y is scaled by 0.8 to flatten the ring.
            Offset(cos(ang) * d, sin(ang) * d * 0.8f)
        }
    }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics {
                contentDescription = tr(
                    "Noc, w mieście gaśnie prąd. Przycisk SOS przytrzymany przez 2 sekundy " +
                        "wysyła czerwone fale do ludzi w pobliżu."
                )
            }
    ) {
        drawSceneSos(buildings, sparks, measurer, captionStyle, pillStyle, tagStyle, time)
    }
}
