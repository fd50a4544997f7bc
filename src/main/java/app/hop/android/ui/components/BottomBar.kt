/*
 * Draws the app's floating bottom tab bar: one equal-width cell per Tab entry, with an animated
 * plate sliding under the selected cell. HopBottomBar handles the layout and the animation. It
 * sends each cell to TabItem, or to SosPlate for Tab.SOS, and passes along the BarBadges it
 * received. Selection is not held here: tapping a cell only calls onSelect, and the caller must
 * pass the new tab back as current before the plate and highlighting move. Each cell also gets a
 * spoken description built from the same badges, which replaces whatever its children expose.
 */
package app.hop.android.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.hop.android.i18n.tr
import app.hop.android.model.MeshState
import app.hop.android.ui.theme.Hop

/**
 * Cubic Bézier whose first control point sits near the top-left, so progress jumps early and then
 * settles slowly into the target. The plate slide below uses it.
 */
val Emphasized = CubicBezierEasing(0.05f, 0.70f, 0.10f, 1.0f)

/** Bottom tab bar. `color` paints the full-width strip behind the floating bar,
 *  including the navigation-bar inset below it. */
@Composable
fun HopBottomBar(
    current: Tab,
    badges: BarBadges,
    onSelect: (Tab) -> Unit,
    color: Color = Hop.c.bgBase,
) {
    // The slot value below animates the current tab's index as a float. Mid-animation it passes
    // through values such as 1.4, which place the plate partway between two cells. The duration
    // comes from Hop.motion.ms.
    val c = Hop.c
    // the selection plate slides between cells on an emphasized curve.
    val slot by animateFloatAsState(
        targetValue = Tab.entries.indexOf(current).toFloat(),
        animationSpec = tween(Hop.motion.ms(320), easing = Emphasized),
        label = "tabPill",
    )
    // RoundedCornerShape(50) means a 50 percent corner radius, so the bar and the plate are full
    // capsules at any height.
    val plateShape = RoundedCornerShape(50)

    // The Column's background spans the full width and the inset spacer at the bottom, while the
    // padded bar floats inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(color),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Modifier order matters here. Padding comes first, so maxWidth inside excludes the 14dp
        // side margins. The shadow is applied before the clip, so it still shows outside the
        // capsule. The border is drawn over the filled background.
        BoxWithConstraints(
            Modifier
                .padding(horizontal = 14.dp)
                .padding(top = 6.dp, bottom = 8.dp)
                .fillMaxWidth()
                .height(66.dp)
                .shadow(18.dp, plateShape, ambientColor = Color(0x330E1A33), spotColor = Color(0x330E1A33))
                .clip(plateShape)
                .background(c.surface1)
                .border(c.hairline, c.lineHair, plateShape),
        ) {
            // Every cell below uses weight(1f), so each has this same width, which keeps the plate
            // lined up with its cell. Example: maxWidth 340dp over five tabs gives 68dp cells.
            // Slot 2 then puts the plate at x = 141dp, 58dp wide, leaving 5dp on each side. Its
            // 56dp height in the 66dp bar leaves 5dp above and below.
            val cell = maxWidth / Tab.entries.size
            // the sliding plate behind the active cell (alarm plate on SOS).
            Box(
                Modifier
                    .offset(x = cell * slot + 5.dp, y = 5.dp)
                    .width(cell - 10.dp)
                    .height(56.dp)
                    .clip(plateShape)
                    .background(if (current == Tab.SOS) c.alarmPlate else c.surface2),
            )
            // The Row is declared after the plate, so the cells draw on top of it.
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                Tab.entries.forEach { tab ->
                    val active = tab == current
                    // Spoken text for the cell. The when lists every Tab without an else, so a new
                    // Tab entry will not compile until it gets a description here. Badge details
                    // are appended only when present; for example, three unread chats add the
                    // unread phrase formatted with 3.
                    val description = when (tab) {
                        // The "Mesh, " prefix is a fixed literal; only the state part goes through
                        // tr.
                        Tab.MESH -> "Mesh, " + when (badges.meshState) {
                            MeshState.ACTIVE -> tr("aktywny")
                            MeshState.SEARCHING -> tr("szukam telefonów")
                            MeshState.NOBODY -> tr("nikogo w pobliżu")
                        }
                        Tab.CHATS -> tr("Czaty") + if (badges.unread > 0) tr(", {0} nieprzeczytane", badges.unread) else ""
                        Tab.NEARBY -> tr("W pobliżu") + if (badges.newBroadcasts) tr(", nowe ogłoszenia") else ""
                        Tab.SOS -> tr("SOS, ekran alarmowy") + if (badges.unseenSos > 0) tr(", {0} nowe alarmy", badges.unseenSos) else ""
                        Tab.YOU -> tr("Ty, ustawienia") + if (badges.requests > 0) tr(", prośby o kontakt") else ""
                    }
                    // One interaction source per cell, kept across recompositions. With indication
                    // = null no ripple is drawn, so the sliding plate is the only tap feedback.
                    val interaction = remember { MutableInteractionSource() }
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(interactionSource = interaction, indication = null, role = Role.Tab) { onSelect(tab) }
                            .clearAndSetSemantics {
                                // clearAndSetSemantics drops the children's own text and badge
                                // counts from accessibility, so these three properties are all a
                                // screen reader gets for the cell.
                                contentDescription = description
                                selected = active
                                role = Role.Tab
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // SOS gets its own text mark instead of a glyph, so TabItem never receives
                        // Tab.SOS.
                        if (tab == Tab.SOS) SosPlate(active, badges.unseenSos) else TabItem(tab, active, badges)
                    }
                }
            }
        }
        // fills the navigation-bar inset with the column's background.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

@Composable
private fun TabItem(tab: Tab, active: Boolean, badges: BarBadges) {
    val c = Hop.c
    // An active tab uses blue for both glyph and label, and its glyph switches to the filled form.
    val ink = if (active) c.blue else c.inkPrimary
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // The mesh glyph follows badges.meshState, not selection. The else branch yields the
            // YOU glyph; SOS would also fall there, but the caller sends it to SosPlate.
            Glyph(
                g = when (tab) {
                    Tab.MESH -> when (badges.meshState) {
                        MeshState.ACTIVE -> G.MESH_ACTIVE
                        MeshState.SEARCHING -> G.MESH_SEARCHING
                        MeshState.NOBODY -> G.MESH_NOBODY
                    }
                    Tab.CHATS -> G.CHATS
                    Tab.NEARBY -> G.NEARBY
                    else -> G.YOU
                },
                tint = ink,
                filled = active,
            )
            // At most one badge is drawn: a count pill for unread chats, or a plain amber dot for
            // new broadcasts on Nearby or contact requests on You. Mesh never gets one. Both
            // badges are anchored to the glyph's top-right corner and pushed past it with offset.
            when {
                // Counts above 99 collapse, so 150 unread shows as 99+.
                tab == Tab.CHATS && badges.unread > 0 -> Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 10.dp, y = (-6).dp),
                    contentAlignment = Alignment.TopStart,
                ) { Pill(if (badges.unread > 99) "99+" else badges.unread.toString(), c.cyan, c.iceInk) }
                (tab == Tab.NEARBY && badges.newBroadcasts) || (tab == Tab.YOU && badges.requests > 0) -> Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-1).dp)
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(c.amber),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            tab.label,
            style = Hop.t.nav,
            color = ink,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Replaces TabItem on the SOS cell. It draws a red capsule reading SOS, filled solid when active
 * and tinted 12 percent red otherwise, with an unseen-alarm count circle and a label underneath.
 */
@Composable
private fun SosPlate(active: Boolean, unseenSos: Int) {
    val c = Hop.c
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // the "SOS" mark is drawn as text, never an icon.
            Box(
                Modifier
                    .size(width = 40.dp, height = 24.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (active) c.alarmFill else c.red.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // Overrides the style's size with 11sp. The text is white on the solid fill and
                // red on the tint.
                Text("SOS", style = Hop.t.sosPlate.copy(fontSize = 11.sp), color = if (active) Color.White else c.redText)
            }
            // The count is printed as-is in a 17dp circle, without the 99+ cap the chats pill
            // applies. Zero or a negative count hides the circle.
            if (unseenSos > 0) Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 7.dp, y = (-6).dp)
                    .size(17.dp)
                    .clip(CircleShape)
                    .background(c.red),
                contentAlignment = Alignment.Center,
            ) { Text(unseenSos.toString(), style = Hop.t.labelS, color = Color.White) }
        }
        // Uses the same 4dp gap between mark and label as TabItem.
        Spacer(Modifier.height(4.dp))
        // the label turns red while the SOS tab is active.
        Text(
            "SOS",
            style = Hop.t.nav,
            color = if (active) c.redText else c.inkPrimary,
            maxLines = 1,
        )
    }
}
