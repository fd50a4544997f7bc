package app.hop.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

// Draws the no-signal scene: the signal bars go dark, yet a message still hops
// from the user through a neighbour to the recipient.
@Composable
fun SceneNoSignal(playing: Boolean, modifier: Modifier = Modifier) {
  val reduced = Hop.motion.reduced
  val t by rememberSceneTime(playing, 6.2f, 2.6f, 4.6f, reduced)
  val textMeasurer = rememberTextMeasurer()
  val (labelStyle, _) = sceneStyles()
  val dots =
    remember { crowd(3, 34, listOf(0.2f to 0.74f, 0.5f to 0.84f, 0.8f to 0.62f, 0.5f to 0.20f)) }

  Canvas(
    modifier =
      modifier
        .fillMaxSize()
        .clipToBounds()
        .semantics {
          contentDescription = tr(
            "Kreski zasięgu gasną. Mimo to wiadomość przechodzi od Ciebie przez Gosię do Oli."
          )
        }
  ) {
    val w = size.width
    val h = size.height
    val barW = 13.dp.toPx()
    val barGap = 8.dp.toPx()
    val heights = listOf(16, 27, 38, 49).map { it.dp.toPx() }
    // The four bars span 76dp in total; the group is centred, then moved 10dp left.
    val groupStart = w / 2 - (barW * 4 + barGap * 3) / 2 - 10.dp.toPx()
    val groupY = h * 0.30f

    // Bars grow left to right, each starting 0.12 later; bar 3 grows over 0.46 to 0.81.
    for (i in 0 until 4) {
      val stagger = 0.12f * i
      val growth = pop(prog(t, 0.10f + stagger, stagger + 0.45f))
      val full = heights[i] * growth
      // The fade runs right to left: bar 3 starts at 1.0 and bar 0 at 1.48, so the tallest bar
      // goes dark first.
      val fan = prog(t, 1.0f + (3 - i) * 0.16f, 1.3f + (3 - i) * 0.16f)
      val topLeft = Offset(groupStart + i * (barW + barGap), groupY - full)
      // Skips drawing a bar until its height is above zero.
      if (full > 0f) {
        drawRoundRect(
          AdPalette.ink.copy(alpha = 1f - fan),
          topLeft,
          Size(barW, full),
          cornerRadius = CornerRadius(4.dp.toPx())
        )
        if (fan > 0f) {
          drawRoundRect(
            AdPalette.dot,
            topLeft,
            Size(barW, full),
            cornerRadius = CornerRadius(4.dp.toPx()),
            style = Stroke(width = 2.dp.toPx()),
            alpha = fan,
          )
        }
      }
    }
    val xFade = pop(prog(t, 1.8f, 2.15f))
    if (xFade > 0f) {
      // The cross sits 16dp right of the last bar's right edge, 8dp below the top of the tallest
      // bar.
      val xc = Offset(groupStart + 4 * (barW + barGap) + 8.dp.toPx(), groupY - heights[3] + 8.dp.toPx())
      val r = 8.dp.toPx() * xFade
      drawLine(
        AdPalette.ink,
        xc + Offset(-r, -r),
        xc + Offset(r, r),
        3.dp.toPx(),
        cap = StrokeCap.Round
      )
      drawLine(
        AdPalette.ink,
        xc + Offset(r, -r),
        xc + Offset(-r, r),
        3.dp.toPx(),
        cap = StrokeCap.Round
      )
    }
    for ((i, d) in dots.withIndex()) {
      val a = prog(t, 2.0f + i * 0.01f, 2.4f + i * 0.01f)
      if (a > 0f)
        drawCircle(
          AdPalette.dot.copy(alpha = a),
          radius = d.r.dp.toPx(),
          center = Offset(d.x * w, h * 0.45f + d.y * h * 0.55f),
        )
    }

    val src = Offset(w * 0.20f, h * 0.74f)
    val mid = Offset(w * 0.50f, h * 0.86f)
    val dst = Offset(w * 0.80f, h * 0.62f)
    val hop1 = easeInOut(prog(t, 2.8f, 3.3f))
    val hop2 = easeInOut(prog(t, 3.3f, 3.8f))

    thread(src, mid, hop1)
    thread(mid, dst, hop2)
    // The travelling glow shows only between the ends of a hop, so it never rests on a person.
    if (hop1 in 0.01f..0.99f)
      glow(lerpO(src, mid, hop1), 18.dp.toPx(), AdPalette.threadB, alpha = 0.8f)
    if (hop2 in 0.01f..0.99f)
      glow(lerpO(mid, dst, hop2), 18.dp.toPx(), AdPalette.threadB, alpha = 0.8f)
    ripple(dst, prog(t, 3.8f, 4.8f), 46.dp.toPx(), AdPalette.threadA)

    val origin = prog(t, 2.2f, 2.6f)
    glow(src, 26.dp.toPx(), AdPalette.threadB, alpha = origin * 0.35f)
    // The relay and recipient light up only once the hop reaching them is complete.
    person(src, pop(prog(t, 2.2f, 2.55f)), 1.0f)
    person(mid, pop(prog(t, 2.35f, 2.7f)), if (hop1 >= 1f) 1.0f else 0f)
    person(dst, pop(prog(t, 2.5f, 2.85f)), if (hop2 >= 1f) 1.0f else 0f)

    nodeLabel(textMeasurer, tr("Ty"), src, 'T', labelStyle, prog(t, 2.4f, 2.8f))
    nodeLabel(textMeasurer, "Gosia", mid, 'L', labelStyle, prog(t, 2.55f, 2.95f))
    nodeLabel(textMeasurer, "Ola", dst, 'T', labelStyle, prog(t, 2.7f, 3.1f))
    // The check appears at 3.9, after the ripple at the recipient has started.
    check(dst + Offset(14.dp.toPx(), 12.dp.toPx()), pop(prog(t, 3.9f, 4.25f)))
  }
}
