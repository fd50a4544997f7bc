package app.hop.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

@Composable
fun SceneSealed(active: Boolean, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val t = rememberSceneTime(active, durationSec = 6.8f, holdAt = 1f, loopStart = 5f, reduced = reduced)
    val m = rememberTextMeasurer()
    val (labelSt, numSt) = sceneStyles()
    Canvas(modifier.fillMaxSize().clipToBounds().semantics {
        this.contentDescription =
            "Zamknięta koperta z kłódką przechodzi przez dwa obce telefony. Otwiera się dopiero u adresata.".tr()
    }) {
        sceneSealedCanvas(m, labelSt, numSt, t, this)
    }
}

// Scena oczekiwania: koperta czeka u koleżanki, aż adresatka wejdzie w zasięg.
private fun sceneWaitsCanvas(
    dots: List<Dot>, m: TextMeasurer, labelSt: TextStyle, numSt: TextStyle, t: State<Float>, d: DrawScope,
): Unit = with(d) {
    val w = d.size.width; val h = d.size.height
    val ty = Offset(w * 0.15f, h * 0.62f)
    val helper = Offset(w * 0.50f, h * 0.44f)
    val adresatka = Offset(w * 0.85f, h * 0.62f)

    // kropki w tle
    dots.forEach { dot ->
        d.drawCircle(AdPalette.dot.copy(alpha = prog(t.value, 0f, 0.5f) * 0.55f), radius = dot.r.dp.toPx(),
            center = Offset(dot.x * w, dot.y * h))
    }

    val delivered = prog(t.value, 5.3f, 6.3f)            // koperta dociera do adresatki
    // Rises over 0.5–0.9 and falls over 3.9–4.2, so the empty slot shows only between those spans.
    // Outside them it is 0, and the dashed circle is skipped.
    val heldBack = prog(t.value, 0.5f, 0.9f) * (1f - prog(t.value, 3.9f, 4.2f))

    // Puste, przerywane miejsce adresatki — „nikogo", dopóki nie wejdzie w zasięg
    if (heldBack > 0f) {
        d.drawCircle(AdPalette.dot.copy(alpha = heldBack), radius = 12.dp.toPx(), center = adresatka,
            style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))))
    }
    d.label(m, "nikogo", adresatka + Offset(0f, 26.dp.toPx()), labelSt.copy(color = AdPalette.ink2), heldBack)

    // 1) Ty → koleżanka
    val pass1 = easeInOut(prog(t.value, 0.90f, 1.60f))
    d.thread(ty, helper, pass1)
    // Adresatka wchodzi spoza ekranu na swoje miejsce
    val bounceBack = easeOut(prog(t.value, 3.4f, 4.4f))
    // Starts off-screen at (1.1w, 0.82h). bounceBack reaches 1 at 4.4, before pass2 begins at 4.6,
    // so the second thread always ends at the settled spot.
    val envBack0 = lerp(Offset(w * 1.1f, h * 0.82f), adresatka, bounceBack)

    // 2) koleżanka → adresatka
    val pass2 = easeInOut(prog(t.value, 4.6f, 5.3f))
    d.thread(helper, envBack0, pass2)

    // 3) obracająca się przerywana obręcz wokół koleżanki, póki koperta czeka
    val lockUp = prog(t.value, 1.6f, 2.0f) * (1f - prog(t.value, 4.6f, 5.0f))
    if (lockUp > 0f) {
        // The angle is tied to scene time, e.g. t=2 gives 140 degrees, so it repeats identically
        // each loop.
        val spin = t.value * 70f
        d.withTransform({ rotate(spin, helper) }) {
            d.drawCircle(AdPalette.amber.copy(alpha = lockUp), radius = 22.dp.toPx(), center = helper,
                style = Stroke(width = 2.5f.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))))
        }
    }

    // Postacie
    d.person(ty, pop(prog(t.value, 0.10f, 0.45f)), 1f)
    // The last argument becomes 1 only once pass1 has fully finished.
    d.person(helper, pop(prog(t.value, 0.25f, 0.60f)), if (pass1 >= 1f) 1f else 0f)
    // Ola is drawn only from t=3.4, when she starts entering.
    if (bounceBack > 0f)
        d.person(envBack0, 1f, if (pass2 >= 1f) 1f else 0f)

    d.nodeLabel(m, "Ty".tr(), ty, 'B', labelSt, prog(t.value, 0.30f, 0.70f))
    d.nodeLabel(m, "Gosia", helper, 'T', labelSt, prog(t.value, 0.45f, 0.85f), gap = 56.dp.toPx())
    d.nodeLabel(m, "Ola", envBack0, 'B', labelSt, bounceBack)

    d.pill(m, "czeka w kolejce".tr(), Offset(helper.x, helper.y + 70.dp.toPx()),
        numSt.copy(color = AdPalette.amber), lockUp, pop(prog(t.value, 1.7f, 2.1f)))

    // Koperta
    val ep = when {
        // No envelope before pass1 starts at 0.9.
        t.value < 0.90f -> null
        // The first leg is used until pass2 turns positive. After that the envelope follows
        // helper→envBack0.
        pass2 <= 0f -> {
            // Z dłoni Ty → koleżanka
            lerp(ty, helper, pass1) + Offset(0f, -2.dp.toPx())
        }
        else -> lerp(helper, envBack0, pass2)
    }
    if (ep != null) {
        // Czekająca koperta unosi się nad koleżanką
        val off = if (pass1 >= 1f && pass2 <= 0f) -36.dp.toPx() * prog(t.value, 1.6f, 1.9f) else 0f
        // Fades out over 5.3–5.5, starting when the delivery ripple starts.
        d.envelope(ep + Offset(0f, off), pop(prog(t.value, 0.9f, 1.2f)) * (1f - prog(t.value, 5.3f, 5.5f)))
    }

    // Doręczenie u adresatki
    d.ripple(adresatka, delivered, 46.dp.toPx(), AdPalette.threadA)
    d.check(adresatka + Offset(14.dp.toPx(), -12.dp.toPx()), pop(prog(t.value, 5.35f, 5.7f)))
}
