/*
 * Shared controls and avatar helpers built on the Hop theme. HopSheet wraps the Material bottom
 * sheet. HopToggle and Segmented are plain boxes given toggleable or selectable semantics.
 * NodeAvatar shows initials() on a colour chosen from the name's hash, so the same name always
 * gets the same colour. glow paints a gradient that can reach past the element's bounds. The
 * toggle's animation follows Hop.motion.reduced.
 */
package app.hop.android.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import kotlin.math.abs

/** Modal bottom sheet with the app's surface and gutters; swiping down or tapping outside calls [onDismiss]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HopSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet fully in one step instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Hop.c.surface1,
        shape = RoundedCornerShape(topStart = Space.s24, topEnd = Space.s24),
    ) {
        // navigationBarsPadding comes after the gutters, so the last content stays above the
        // system navigation bar.
        Column(
            Modifier.fillMaxWidth()
                .padding(start = Space.margin, end = Space.margin, bottom = Space.s24)
                .navigationBarsPadding(),
            content = content,
        )
    }
}

/** On/off switch; [contentDescription] names it for accessibility. */
@Composable
fun HopToggle(checked: Boolean, onChange: (Boolean) -> Unit, contentDescription: String, enabled: Boolean = true) {
    val c = Hop.c
    // This is the knob's left offset. When on, a 24dp knob at 22dp ends at 46dp of the 48dp track,
    // which leaves the same 2dp margin as the off position. With reduced motion, snap jumps
    // straight there.
    val knob by animateDpAsState(
        if (checked) 22.dp else 2.dp,
        if (Hop.motion.reduced) snap() else spring(dampingRatio = 0.7f, stiffness = 600f),
        label = "toggle",
    )
    // A 28dp track and a 24dp knob aligned CenterStart leave 2dp above and below. Alpha comes
    // before clip, so a disabled toggle fades both track and knob.
    Box(
        Modifier
            .size(width = 48.dp, height = 28.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(Radius.pill))
            .background(if (checked) c.blue else c.surface3)
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.offset(x = knob).size(24.dp).clip(CircleShape).background(Color.White))
    }
}

/** Segmented choice of [options]; [selected] is the index shown as chosen. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.s)
    // The 3dp padding insets the segments. Each segment's corner radius is cut by the same 3dp so
    // its corners run parallel to the track's.
    Row(modifier.height(44.dp).clip(shape).background(c.surface2).padding(3.dp)) {
        // Every option gets equal width. A [selected] value outside the indices highlights
        // nothing.
        options.forEachIndexed { i, label ->
            val on = i == selected
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(Radius.s - 3.dp))
                    .background(if (on) c.surface1 else Color.Transparent)
                    .selectable(on, role = Role.Tab, onClick = { onSelect(i) }),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, style = Hop.t.label, color = if (on) c.inkPrimary else c.inkSecondary, maxLines = 1, textAlign = TextAlign.Center)
            }
        }
    }
}

/** Up to two initials of [name] ("Anna Nowak" → "AN"); "?" for a blank name. */
fun initials(name: String): String {
    // Trims, then splits on runs of whitespace. "  anna  maria nowak " gives anna, maria and
    // nowak, and the first two give "AM". A blank name splits into one empty string, the filter
    // removes it, and the result is "?".
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    val letters = words.take(2).map { it.first() }
    return letters.joinToString("").uppercase()
}

/**
 * Round avatar with [name]'s initials on a colour derived from the name. [verified] adds a check
 * badge, [pending] a dashed ring, [offline] and [muted] fade it.
 */
@Composable
fun NodeAvatar(
    name: String,
    size: Dp,
    verified: Boolean = false,
    pending: Boolean = false,
    offline: Boolean = false,
    muted: Boolean = false,
) {
    val c = Hop.c
    val hues = listOf(c.blue, c.cyan, c.ack, c.amber, c.partner)
    // String.hashCode can be negative, and Kotlin's % keeps the sign of the dividend, so abs is
    // needed to get an index from 0 to 4. A hash of -7 gives -2, which becomes index 2.
    val bg = hues[abs(name.hashCode() % hues.size)]
    val ringColor = c.lineStrong
    val dash = c.dashOn to c.dashOff
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(size)
                .alpha(if (offline || muted) 0.5f else 1f)
                .clip(CircleShape)
                .background(bg.copy(alpha = if (pending) 0.18f else 1f))
                .drawBehind {
                    // this.size is the DrawScope's size, because the size parameter hides it. The
                    // ring's radius is half the smaller side minus 1dp. The 1.5dp stroke is
                    // centred on that radius, so it reaches to 0.25dp inside the edge and the
                    // circle clip does not cut it. The dash lengths are the theme's values
                    // doubled.
                    if (pending) drawCircle(
                        ringColor, this.size.minDimension / 2f - 1.dp.toPx(),
                        style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.first * 2, dash.second * 2))),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The font scales with the avatar: at 44dp it keeps bodyStrong's size, and at 22dp it
            // is halved.
            Text(
                initials(name),
                style = Hop.t.bodyStrong.copy(fontSize = Hop.t.bodyStrong.fontSize * (size.value / 44f)),
                color = if (pending) c.inkPrimary else Color.White,
                maxLines = 1,
            )
        }
        if (verified) {
            // The bottom-end badge is 36% of the avatar's size and its check is 24%. The bgBase
            // border sets it apart from the avatar beneath.
            Box(
                Modifier.align(Alignment.BottomEnd).size(size * 0.36f).clip(CircleShape)
                    .background(c.cyan).border(1.5.dp, c.bgBase, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Glyph(G.CHECK, c.iceInk, size = size * 0.24f) }
        }
    }
}

/** Soft radial glow behind the element ([spread] grows it, [alpha] is the centre opacity). */
fun Modifier.glow(color: Color, spread: Float = 1f, alpha: Float = 0.35f): Modifier = drawBehind {
    // r is half the smaller side times (1 + 0.6 × spread). A 40dp box with spread 1 gives 20 × 1.6
    // = 32dp, so the glow reaches 12dp past the edges; drawBehind does not clip, so it shows
    // unless a parent clips. The gradient runs from [alpha] at the centre to transparent at r.
    val r = size.minDimension / 2f * (1f + 0.6f * spread)
    drawCircle(
        Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), center = center, radius = r),
        radius = r,
        center = Offset(size.width / 2f, size.height / 2f),
    )
}
