package app.hop.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

/**
 * Positions are fractions of the canvas size. The spoken description at 43 lists the same names
 * and hop count.
 */
private val hopPath = listOf(
    Triple(0.10f, 0.62f, "Ty"),
    Triple(0.30f, 0.46f, "Gosia"),
    Triple(0.50f, 0.62f, "nieznajomy"),
    Triple(0.70f, 0.46f, "Ewa"),
    Triple(0.90f, 0.62f, "Bartek"),
    Triple(0.97f, 0.86f, "Darek"),
)

/** A message hops through a crowd of phones, person to person, until it arrives. */
@Composable
fun SceneHops(active: Boolean, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val cycle = 6.6f
    val t by rememberSceneTime(active, cycle, 1f, 4.4f, reduced)
    val tm = rememberTextMeasurer()
    val (labelSt, tinySt) = sceneStyles()
    // remember keeps the crowd layout fixed across recompositions.
    val scatter = remember { crowd(11, 120, hopPath.map { it.first to it.second }) }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics {
                contentDescription = tr(
                    "Tłum telefonów. Wiadomość przeskakuje: Ty, Gosia, nieznajomy, Ewa, Bartek, Darek. Pięć przeskoków, dotarła.",
                )
            },
    ) {
        val w = size.width; val h = size.height
        val pts = hopPath.map { Offset(it.first * w, it.second * h) }

        scatter.forEachIndexed { i, d ->
            val s = prog(t, i * 0.006f, i * 0.006f + 0.35f)
            // Dots fade in 0.006 apart, and each grows from 60% to 100% of its radius.
            if (s > 0f) drawCircle(AdPalette.dot.copy(alpha = s), (0.6f + s * 0.4f) * d.r.dp.toPx(), Offset(d.x * w, d.y * h))
        }

        val msgStart = 1.0f
        val segDur = 0.5f
        // Hop i starts at 1.0 + 0.5·i. With six stops there are five hops, so the message lands at
        // segAt(5) = 3.5.
        fun segAt(i: Int) = msgStart + i * segDur
        for (i in 0 until pts.size - 1) {
            val k = easeInOut(prog(t, segAt(i), segAt(i + 1)))
            thread(pts[i], pts[i + 1], k)
            // The glow only shows mid-hop, so no stray dot sits on a person before departure or
            // after arrival.
            if (k in 0.01f..0.99f) glow(lerpO(pts[i], pts[i + 1], k), 20.dp.toPx(), AdPalette.threadB, 0.85f)
        }
        glow(pts[0], 28.dp.toPx(), AdPalette.threadB, prog(t, 0.5f, 0.9f) * 0.4f)

        hopPath.forEachIndexed { i, p ->
            val pEnter = if (i == 0) prog(t, 0.55f, 0.9f) else prog(t, segAt(i) - 0.25f, segAt(i) + 0.10f)
            val pop = pop(pEnter)
            // Ring lights up once the message has reached this person.
            val ring = if (t >= segAt(i)) 1f else 0f
            person(pts[i], pop, ring)
            // "LLLTRL" is indexed per stop, so it needs one character for each hopPath entry or
            // this throws.
            nodeLabel(tm, p.third, pts[i], "LLLTRL"[i], labelSt, pEnter)
        }

        // recv is 3.5. The ripple runs 3.5–4.5, the check pops over 3.6–3.95 and the pill over
        // 3.7–4.1, all inside the 6.6 cycle.
        val recv = segAt(pts.size - 1)
        ripple(pts.last(), prog(t, recv, recv + 1.0f), 50.dp.toPx(), AdPalette.threadA)
        val chipX = pts.last().x + 14.dp.toPx(); val chipY = pts.last().y + 12.dp.toPx()
        check(Offset(chipX, chipY), pop(prog(t, recv + 0.10f, recv + 0.45f)))

        pill(
            tm, tr("5 przeskoków · dotarła"),
            Offset(w * 0.5f, h * 0.95f), tinySt,
            appear = prog(t, recv + 0.20f, recv + 0.5f),
            settle = pop(prog(t, recv + 0.2f, recv + 0.6f)),
        )
    }
}

/** A message waits queued at Gosia and is passed on once Ola appears. */
@Composable
fun SceneWaits(active: Boolean, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val cycle = 7.4f
    val t by rememberSceneTime(active, cycle, 0f, 5.6f, reduced)
    val tm = rememberTextMeasurer()
    val (labelSt, tinySt) = sceneStyles()

    val scatter = remember {
        crowd(21, 26, listOf(0.15f to 0.6f, 0.5f to 0.42f, 0.85f to 0.6f))
    }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics {
                contentDescription = tr(
                    "Wiadomość dociera do Gosi i czeka u niej w kolejce. Gdy pojawia się Ola, Gosia przekazuje ją dalej.",
                )
            },
    ) {
        val w = size.width; val h = size.height

        // static crowd
        scatter.forEachIndexed { i, d ->
            val s = prog(t, i * 0.006f, i * 0.006f + 0.35f)
            if (s > 0f) drawCircle(AdPalette.dot.copy(alpha = s), 10.dp.toPx(), Offset(d.x * w, d.y * h))
        }
    }
}
