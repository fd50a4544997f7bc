/*
 * Animates a contact's avatar as it enters the contact panel sheet. Four animatables drive fade,
 * scale, ring sweep and badge pop. One effect runs fade and scale together, then the ring and
 * badge only when the model has trusted names. With reduced motion, every value except fade starts
 * at its end.
 */
package app.hop.android.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.hop.android.model.ContactUi
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.PartnerAvatar
import app.hop.android.ui.theme.Hop
import app.hop.android.verify.ContactPanel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Avatar of the contact panel sheet with its entrance animation:
// it fades and grows in, then the ring sweeps and the verified badge pops for trusted names.
@Composable
private fun AvatarEntrance(ui: ContactUi, model: ContactPanel.Model) {
    val c = Hop.c
    val reduced = Hop.motion.reduced
    val size = 84.dp
    // Keyed on ui.key, so opening a different contact restarts from the initial values instead of
    // keeping finished ones.
    val fade = remember(ui.key) { Animatable(0f) }
    val grow = remember(ui.key) { Animatable(if (reduced) 1f else 0.82f) }
    val ring = remember(ui.key) { Animatable(if (reduced) 1f else 0f) }
    val pop = remember(ui.key) { Animatable(if (reduced) 1f else 0f) }
    // Restarts when trustedNames changes, so a contact trusted after opening still gets its ring
    // and badge.
    LaunchedEffect(ui.key, model.trustedNames) {
        if (reduced) {
            fade.animateTo(1f, tween(160))
            ring.snapTo(1f)
            pop.snapTo(1f)
            return@LaunchedEffect
        }
        // avatar floats in
        coroutineScope {
            launch { fade.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }
            launch { grow.animateTo(1f, spring(0.6f, 180f)) }
        }
        // …then the verification ring sweeps and the check pops, only once authenticated
        if (!model.trustedNames) return@LaunchedEffect
        delay(80)
        ring.animateTo(1f, tween(650))
        pop.animateTo(1f, spring(0.45f, 500f))
    }
    val partner = ui.partner
    Box(
        Modifier.size(size + 24.dp).graphicsLayer { scaleX = grow.value; scaleY = grow.value; alpha = fade.value }
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        if (model.trustedNames && partner == null) {
            // seal: a gradient arc draws itself around a named contact
            Canvas(Modifier.size(size + 20.dp)) {
                val stroke = 2.5.dp.toPx()
                // Insetting by the stroke keeps the round-capped line inside the canvas: an 84dp
                // avatar gives a 104dp canvas, so r = 52 - 2.5 = 49.5dp.
                val r = this.size.minDimension / 2f - stroke
                val brush = Brush.sweepGradient(listOf(c.cyan, c.blue, c.cyan), center)
                // Starts at the top (-90°) and sweeps clockwise by ring.value: 0.5 draws a half
                // circle. Cyan at both gradient ends hides the closing seam.
                drawArc(brush, -90f, 360f * ring.value, false,
                    topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
                    style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
        if (partner != null) PartnerAvatar(partner.displayName, partner.logoHash, size, 18.dp)
        else NodeAvatar(ui.name, size, pending = !ui.verified, offline = ui.hops == null && !ui.online)
        if (model.trustedNames && partner == null) VerifiedBadge(pop.value, size)
    }
}
