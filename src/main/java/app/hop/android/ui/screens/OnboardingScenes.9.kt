package app.hop.android.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.gridGreen

private fun DrawScope.sceneGrid(
    alpha: Float, dots: List<Dot>,
    measurer: TextMeasurer, ls: TextStyle, lsSmall: TextStyle, progProvider: State<Float>
) {
    val w = size.width; val h = size.height
    val a = 1f - alpha   // przygaszenie sceny Mesh, gdy wchodzi Grid
    val pMesh = 0.78f * h
    val you = Offset(0.13f * w, pMesh)
    val ola = Offset(0.87f * w, pMesh)
    // kropki tła
    dots.forEach { d -> drawCircle(AdPalette.dot.copy(alpha = a * 0.8f), d.r.dp.toPx(), Offset(d.x * w, d.y * h)) }
    // 3 zwykłe węzły między you i ola
    val mids = listOf(
        Offset(0.32f * w, 0.54f * h) to "Gosia",
        Offset(0.50f * w, 0.68f * h) to "?",
        Offset(0.68f * w, 0.48f * h) to "Ewa"
    )
    val path = listOf(you) + mids.map { it.first } + ola
    path.zipWithNext().forEach { (p1, p2) -> thread(p1, p2, 1f, alpha = a) }
    mids.forEach { (pos, nm) ->
        person(pos, a, 1f); nodeLabel(measurer, nm, pos, 'T', ls, a)
    }
    // Dwa maszty: podstawy na wysokości csca, szczyty (b1, b2) wyżej o wysokość masztu.
    val csca = 0.62f * h              // podstawa masztu
    val base = 0.34f * h              // wysokość masztu
    val toweringTop1 = Offset(0.27f * w, csca)
    val toweringTop2 = Offset(0.73f * w, csca)
    val b1 = toweringTop1 - Offset(0f, base)
    val b2 = toweringTop2 - Offset(0f, base)
    // przekaźnik nad środkiem sceny
    val relay = Offset(w * 0.50f, 0.14f * h)
    val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 7f))
    if (alpha > 0f) {
        // przerywane odcinki telefon–maszt
        drawLine(gridGreen.copy(alpha = alpha), you, b1, 2.5.dp.toPx(), StrokeCap.Round, dash)
        drawLine(gridGreen.copy(alpha = alpha), b2, ola, 2.5.dp.toPx(), StrokeCap.Round, dash)
        // ciągłe odcinki maszt–przekaźnik
        drawLine(gridGreen.copy(alpha = alpha), b1, relay, 3.dp.toPx(), StrokeCap.Round)
        drawLine(gridGreen.copy(alpha = alpha), relay, b2, 3.dp.toPx(), StrokeCap.Round)
    }
    // maszty z przesuniętą fazą fali
    mast(toweringTop1, base, AdPalette.ink, alpha, (progProvider.value / 1.3f) % 1f)
    mast(toweringTop2, base, AdPalette.ink, alpha, (progProvider.value / 1.3f + 0.3f) % 1f)
    if (alpha > 0f) {
        // The pad grows from 0.6 to 1.0 of 15 dp as Grid fades in; at alpha 0.5 that is 12 dp,
        // giving a 24×18 dp box centred on the relay.
        val padSize = 15.dp.toPx() * (0.6f + 0.4f * alpha)
        val padPos = relay - Offset(padSize, padSize * 0.75f)
        val padOffset = Size(padSize * 2f, padSize * 1.5f)
        drawRoundRect(gridGreen.copy(alpha = alpha),
            topLeft = padPos,
            size = padOffset,
            cornerRadius = CornerRadius(5.dp.toPx(), 5.dp.toPx()))
        padlock(relay + Offset(0f, 1.dp.toPx()), alpha * 0.8f, Color.White.copy(alpha = alpha))
        nodeLabel(measurer, tr("przekaźnik"), relay, 'R', ls.copy(color = gridGreen), alpha, 24.dp.toPx())
        pill(measurer, "LTE · 5G", Offset(w * 0.50f, h * 0.93f), lsSmall.copy(color = gridGreen), alpha, alpha)
    }
    // wspólny postęp wędrówki paczki po obu trasach
    val p = easeInOut((progProvider.value / 2.2f).coerceAtMost(1f))
    val hotspotPath = listOf(you, b1, relay, b2, ola)
    if (a > 0f) {
        val head = pointOn(path, p)
        glow(head, 18.dp.toPx(), AdPalette.threadB, a * 0.85f)
        drawCircle(Color.White.copy(alpha = a), 3.dp.toPx(), head)
    }
    if (alpha > 0f) {
        val head = pointOn(hotspotPath, p)
        glow(head, 18.dp.toPx(), gridGreen, alpha * 0.85f)
        drawCircle(Color.White.copy(alpha = alpha), 3.dp.toPx(), head)
    }
    // Ola's figure and the ripple change only once the packet has reached the end of its route.
    val arrived = p >= 0.999f
    // People and labels are drawn last at full alpha so they stay on top of threads and packets in
    // both scenes.
    person(you, 1f, 1f); person(ola, 1f, if (arrived) 1f else 0f); nodeLabel(measurer, tr("Ty"), you, 'B', ls, 1f); nodeLabel(measurer, "Ola", ola, 'B', ls, 1f)
    // The ripple runs from progress 2.2 to 2.6 and takes the colour of whichever scene is more
    // visible.
    if (arrived) ripple(ola, prog(progProvider.value, 2.2f, 2.6f), 36.dp.toPx(), if (alpha > 0.5f) gridGreen else AdPalette.threadA)
}
