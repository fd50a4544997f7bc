/*
 * Shared Compose building blocks for grouped settings-style screens: a rounded, bordered container
 * (Block) that holds rows which tap, toggle, select or fold, plus a circular action button, a
 * modal info sheet and two appear/disappear modifiers. Each interactive row creates its own
 * MutableInteractionSource and passes it both to its clickable, toggleable or selectable modifier
 * and to rememberPressScale. The returned scale is applied in a graphicsLayer and replaces the
 * ripple, since indication is null everywhere. Motion reads Hop.motion.reduced during composition
 * and swaps springs for snap() or short tweens. At font scale 1.5 or more, BlockRow and
 * BlockRadioRow put the subtitle under the title instead of beside it.
 */
package app.hop.android.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop
import kotlinx.coroutines.delay
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.stateDescription
import app.hop.android.i18n.tr
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import kotlin.Pair
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState

/** Scale for a pressed element: 0.97 while pressed, 1 at rest; stays at 1 under reduced motion. */
@Composable
fun rememberPressScale(source: MutableInteractionSource): Float {
    // The pressed state only changes if this same source is handed to the clickable, toggleable or
    // selectable modifier that emits the press interactions; a source nobody emits into leaves the
    // scale at 1.
    val pressed by source.collectIsPressedAsState()
    val reduced = Hop.motion.reduced
    // Under reduced motion the target is always 1 and snap() applies any change at once. Otherwise
    // the spring's 0.6 damping lets the scale overshoot a little past 1 on release before it
    // settles.
    val scale by
        animateFloatAsState(
            targetValue = if (pressed && !reduced) 0.97f else 1f,
            animationSpec =
                if (reduced) snap() else spring(dampingRatio = 0.6f, stiffness = 600f),
            label = "press",
        )
    // Reading the delegated state here, in composition, means the caller recomposes on every
    // animation frame of the press.
    return scale
}

/** Size animation spec for expand/collapse; snaps under reduced motion. */
@Composable
fun foldSpring(): FiniteAnimationSpec<IntSize> =
    if (Hop.motion.reduced) snap() else spring(dampingRatio = 0.9f, stiffness = 400f)

/**
 * Staggers a row into view by index — fade plus a 16 dp rise, started 60 ms + 45 ms per index
 * after first composition. Reduce-motion skips the rise and keeps a short fade only.
 */
@Composable
fun Modifier.staggerIn(index: Int, enabled: Boolean): Modifier {
    // When disabled, the content shows at once with full alpha and no offset, and no Animatable or
    // effect is created.
    if (!enabled) return this
    val reduced = Hop.motion.reduced
    // Starting at 0 keeps the row fully transparent until the delayed effect begins. Being
    // remembered, the value survives recomposition but is lost when the row leaves composition.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so it runs once per entry into composition. A row that leaves and re-enters
    // composition starts again from 0 and replays its stagger.
    LaunchedEffect(Unit) {
        // Example: index 0 waits 60 ms, and index 3 waits 60 + 3 × 45 = 195 ms before it starts
        // moving.
        delay(60L + index * 45L)
        // The 0.85-damped spring can overshoot slightly past 1, which is why alpha is clamped
        // below. The reduced-motion tween goes straight to 1 in 160 ms.
        progress.animateTo(
            targetValue = 1f,
            animationSpec =
                if (reduced) tween(durationMillis = 160)
                else spring(dampingRatio = 0.85f, stiffness = 320f),
        )
    }
    val density = LocalDensity.current
    val riseDp = 16.dp
    // Example: at a density of 2.75, 16 dp becomes 44 px.
    val riseFullPx = with(density) { riseDp.toPx() }
    // progress.value is read inside the layer block, so animation frames update only the layer and
    // do not recompose the caller.
    return graphicsLayer {
        // Alpha must stay within 0..1, and a spring overshoot would push progress above 1.
        alpha = progress.value.coerceIn(0f, 1f)
        // At progress 0.5 the row sits 44 × 0.5 = 22 px below its slot. An overshoot past 1 gives
        // a small negative offset, so the row briefly lifts above its slot.
        translationY = if (reduced) 0f else riseFullPx * (1f - progress.value)
    }
}

/** Block container: an optional heading above a rounded, bordered column that animates its size. */
@Composable
fun Block(
    title: String?,
    modifier: Modifier = Modifier,
    padding: Dp = Space.s16,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.m)
    // Padding comes after fillMaxWidth, so both the heading and the card are inset from the
    // parent's edges by padding, which is Space.s16 unless the caller passes another value.
    Column(modifier.fillMaxWidth().padding(horizontal = padding)) {
        // A null title omits the label entirely. When present, the heading semantics let
        // screen-reader users move between sections.
        if (title != null) {
            Text(
                text = title,
                color = c.inkSecondary,
                style = Hop.t.label,
                modifier = Modifier
                    .padding(start = Space.s8, bottom = Space.s8)
                    .semantics { heading() },
            )
        }
        // Clip, background and border share one shape, so pressed-row scaling and backgrounds stay
        // inside the rounded corners. animateContentSize eases any change in height from the
        // children, or snaps it under reduced motion.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.surface1, shape)
                .border(c.hairline, c.lineHair, shape)
                .animateContentSize(animationSpec = foldSpring()),
            content = content,
        )
    }
}

/** Inset divider inside a block. */
@Composable
fun BlockDivider() {
    // 60 dp matches where row text starts: 14 dp row start padding + 32 dp icon tile + 14 dp
    // spacer.
    Hairline(modifier = Modifier.padding(start = 60.dp))
}

/** Rounded 32dp icon tile showing a glyph, or else a short text. */
@Composable
fun BlockIcon(g: G?, tint: Color = Hop.c.inkPrimary, symText: String? = null) {
    val c = Hop.c
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2),
        contentAlignment = Alignment.Center,
    ) {
        // If g is set it wins and symText is ignored; if both are null the tile is drawn empty.
        when {
            g != null -> Glyph(g, tint = tint, size = 18.dp)
            symText != null -> Text(symText, color = tint, maxLines = 1, style = Hop.t.label)
        }
    }
}

// A tappable row with an icon, a title, an optional subtitle, a trailing slot and a chevron.
@Composable
fun BlockRow(
    g: G?,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitleColor: Color = Hop.c.inkSecondary,
    iconLabel: String? = null,
    /** Override the icon tint. Defaults to inkPrimary. */
    iconTint: Color = Hop.c.inkPrimary,
    /** Override the title color. Defaults to inkPrimary. */
    titleColor: Color = Hop.c.inkPrimary,
    /** Whether to draw the trailing chevron. Defaults to `true` when [onClick]
     *  is non-null (tap affordance → chevron) and `false` otherwise (read-only
     *  informational row → no chevron). Pass `false` explicitly to suppress
     *  a chevron on a row that has a click handler. */
    showChevron: Boolean = onClick != null,
    /** When non-null, render a 8dp filled dot in this colour between the title
     *  and the subtitle. */
    dotColor: Color? = null,
    /** Optional trailing slot. When non-null, [subtitle] and the chevron are
     *  skipped and [trailing] is rendered after the title. Lets callers drop
     *  in an inline widget (Switch, status chip, …) instead of an affordance. */
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = Hop.c
    // Touch feedback: the row scales while pressed.
    val source = remember { MutableInteractionSource() }
    // With a null onClick nothing emits into source, so the row never scales.
    val pressScale = rememberPressScale(source)

    // At ≥150% accessibility font scale, stack title + value below each other
    // instead of forcing truncation side-by-side.
    val fontScale = LocalDensity.current.fontScale
    // Example: a font scale of 1.3 keeps title and subtitle side by side, while 1.5 or more stacks
    // them.
    val stackVertical = fontScale >= 1.5f

    // The 56 dp minimum height keeps the row at a full touch-target height even with a single
    // short line.
    var rowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
    // A null onClick leaves the row with no click action or Button role, and showChevron then
    // defaults to false.
    if (onClick != null) {
        // indication = null drops the ripple, so the only press feedback is pressScale driven by
        // the shared source.
        rowModifier = rowModifier.clickable(
            interactionSource = source,
            indication = null,
            role = Role.Button,
            onClick = onClick,
        )
    }
    // Without a trailing slot, merge the row's descendants so TalkBack reads
    // them as a single node.
    if (trailing == null) {
        // With a trailing slot the children stay separate nodes, so an inline widget such as a
        // switch keeps its own accessibility node.
        rowModifier = rowModifier.semantics(mergeDescendants = true) {}
    }

    // The padding sits inside clickable, so the padded edges are part of the tap area.
    Row(
        modifier = rowModifier.padding(start = 14.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading glyph.
        BlockIcon(g, iconTint, iconLabel)
        Spacer(Modifier.width(14.dp))

        // All three conditions are needed. With a trailing slot the side-by-side branch is used
        // even at large font scale, and the subtitle is not drawn there.
        if (stackVertical && subtitle != null && trailing == null) {
            // Stacked layout: title on top, wrapped value below. Drops the
            // leading dot — the subtitle line is the value-bearing slot here.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = Hop.t.bodyStrong,
                    color = titleColor,
                )
                Text(
                    text = subtitle,
                    style = Hop.t.bodyS,
                    color = subtitleColor,
                    // No max-lines cap — at 1.5x+ scale we want the value to wrap.
                )
            }
        } else {
            // Title: a long name truncates after two lines.
            Text(
                text = title,
                style = Hop.t.bodyStrong,
                color = titleColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Trailing value — only when the caller hasn't handed us a widget.
            // The 168.dp ceiling keeps a long label from squeezing the title.
            if (trailing == null && subtitle != null) {
                Spacer(Modifier.width(8.dp))
                // dotColor only takes effect in the side-by-side layout when a subtitle exists and
                // there is no trailing slot; otherwise it is ignored.
                if (dotColor != null) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(dotColor),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    text = subtitle,
                    style = Hop.t.body,
                    color = subtitleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 168.dp),
                )
            }
        }

        // A trailing slot replaces the chevron entirely, so showChevron has no effect when
        // trailing is set.
        if (trailing != null) {
            trailing()
        } else if (showChevron) {
            Spacer(Modifier.width(4.dp))
            // The chevron is always tinted inkTertiary, whatever titleColor or iconTint the caller
            // passes.
            Glyph(
                g = G.CHEVRON,
                tint = c.inkTertiary,
                size = 16.dp,
            )
        }
    }
}

/**
 * A settings row whose whole surface flips the value: toggleable calls onChange with !checked, and
 * the row keeps no state of its own. The caller must feed the new value back as checked, or the
 * switch never moves.
 */
@Composable
fun BlockToggleRow(
    glyph: IconGlyph?,
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    color: Color = Hop.c.inkPrimary,
) {
    val c = Hop.c
    // Only the whole-row tap press-scales (press feedback); the inner switch tracks
    // `checked` directly via HopToggle — the row is `toggleable` (Role.Switch).
    val source = remember { MutableInteractionSource() }
    val scale = rememberPressScale(source)
    // The row holds the Switch role and the checked state for accessibility. enabled = false
    // blocks taps on the row and greys the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .toggleable(
                value = checked,
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .padding(start = 14.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlockIcon(g = glyph, tint = color)
        Spacer(Modifier.width(14.dp))
        // Only the title is dimmed when disabled; the icon keeps the tint passed in as color.
        Text(title, modifier = Modifier.weight(1f), color = if (enabled) c.inkPrimary else c.inkTertiary, style = Hop.t.bodyStrong)
        Box(
            // The row carries the Switch semantics; the switch's own semantics are
            // cleared so it isn't announced a second time.
            modifier = Modifier.clearAndSetSemantics { },
            contentAlignment = Alignment.TopStart,
        ) { HopToggle(checked = checked, onChange = onChange, contentDescription = title, enabled = enabled) }
    }
}

// The BlockNoteToggle composable: a row with an optional icon, a title, an optional
// subtitle and a switch. The whole row toggles; the switch itself is hidden from semantics.
@Composable
fun BlockNoteToggle(
    icon: IconGlyph?,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    iconColor: Color = Hop.c.inkPrimary,
    subtitleColor: Color = Hop.c.inkSecondary,
) {
    val c = Hop.c
    val source = remember { MutableInteractionSource() }
    val pressScale = rememberPressScale(source)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .toggleable(
                value = checked,
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .padding(start = 14.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When disabled, iconColor is replaced by inkTertiary, so the icon dims along with the
        // title. subtitleColor is left as given.
        BlockIcon(icon, if (enabled) iconColor else c.inkTertiary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) c.inkPrimary else c.inkTertiary,
                style = Hop.t.bodyStrong,
            )
            // A null subtitle leaves only the title in the column, centred vertically by the row.
            if (subtitle != null) {
                Text(
                    subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = subtitleColor,
                    style = Hop.t.bodyS,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // Positional arguments follow the same order as the named call in BlockToggleRow: checked,
        // onChange, title as the description, and enabled. The enclosing box clears the switch's
        // own semantics.
        Box(Modifier.clearAndSetSemantics {}) { HopToggle(checked, onChange, title, enabled) }
    }
}

/**
 * A single choice in a radio list. The row only reports taps through onClick, and the caller
 * decides which row is selected.
 */
@Composable
fun BlockRadioRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = Hop.c
    val interaction = remember { MutableInteractionSource() }
    val scale = rememberPressScale(interaction)
    val reduced = Hop.motion.reduced
    // phase goes from 0 when unselected to 1 when selected. The 0.55-damped spring overshoots, so
    // the inner dot briefly grows past its 11 dp size before settling.
    val phase by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = if (reduced) snap() else spring(
            dampingRatio = 0.55f,
            stiffness = 700f,
        ),
        label = "radio",
    )
    // At large font scales the subtitle is stacked below the title instead of beside it.
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    // selectable calls onClick on every tap, including a tap on the row that is already selected.
    // Repeat selections must be ignored by the caller if needed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .selectable(
                selected = selected,
                interactionSource = interaction,
                role = Role.RadioButton,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 32 dp outer box matches BlockIcon's tile, so radio titles line up at 60 dp with
        // other rows in the same block.
        Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            // The ring colour switches at once between blue and lineStrong; only the inner dot
            // animates.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .border(2.dp, if (selected) c.blue else c.lineStrong, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // At phase 0 the dot is scaled to zero and transparent, so an unselected row shows
                // only the ring.
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .graphicsLayer {
                            scaleX = phase
                            scaleY = phase
                            alpha = phase
                        }
                        .clip(CircleShape)
                        .background(c.blue)
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // Same rule as BlockRow: stacking happens only at font scale 1.5 or more and only when
        // there is a subtitle to move.
        if (largeFont && subtitle != null) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = Hop.t.bodyStrong,
                    color = c.inkPrimary,
                )
                Text(
                    text = subtitle,
                    style = Hop.t.bodyS,
                    color = c.inkSecondary,
                )
            }
        } else {
            Text(
                text = title,
                style = Hop.t.bodyStrong,
                color = c.inkPrimary,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The side-by-side subtitle is capped at 168 dp and one line, so the title keeps the
            // remaining width.
            subtitle?.let {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = it,
                    style = Hop.t.body,
                    color = c.inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 168.dp),
                )
            }
        }
    }
}

// The modifier that fades its content in, holds it for a while, then fades it
// out again.
@Composable
fun Modifier.restAfter(holdMs: Long = 4000L): Modifier {
    val reduced = Hop.motion.reduced
    val progress = remember { Animatable(0f) }
    // Runs once per entry into composition. Total run time is 320 ms fading in, then holdMs, then
    // 600 ms fading out; with the default 4000 ms that is 4920 ms. Under reduced motion both fades
    // snap, leaving just holdMs of visibility.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, if (reduced) snap() else tween(320))
        // The effect is keyed on Unit, so a holdMs value that changes after the effect has started
        // is not picked up.
        delay(holdMs)
        progress.animateTo(0f, if (reduced) snap() else tween(600))
    }
    // Only alpha changes, so after fading out the content still takes its layout space and stays
    // in the composition.
    return this.graphicsLayer { alpha = progress.value }
}

/** Fold card "rozwijane" (zwijane-ogólne). Autonomous — expanded state
 *  (`rememberSaveable`, not hoisted). When expanded, its content
 *  is indented 60dp. */
@Composable
fun BlockFold(
    icon: G,
    title: String,
    subtitle: String? = null,
    titleColor: Color = Hop.c.inkPrimary,
    iconColor: Color = Hop.c.inkPrimary,
    defaultExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val c = Hop.c
    // saveable — the fold state survives rotation, keyed by the title.
    var expanded by rememberSaveable(title) { mutableStateOf(defaultExpanded) }
    // Collapsed is 90° and expanded is −90°, a 180° swing of the chevron glyph. Under reduced
    // motion it snaps.
    val angle by animateFloatAsState(
        targetValue = if (expanded) -90f else 90f,
        animationSpec = if (Hop.motion.reduced) snap()
            else spring(dampingRatio = 0.7f, stiffness = 500f),
        label = "chevron"
    )
    val src = remember { MutableInteractionSource() }
    val pressScale = rememberPressScale(src)
    // animateContentSize eases the height change when the content is added or removed below the
    // header.
    Column(
        modifier = Modifier.fillMaxWidth().animateContentSize(foldSpring())
    ) {
        // Taps flip the local expanded state directly; no callback reports the change to the
        // caller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                .clickable(interactionSource = src, indication = null, role = Role.Button) { expanded = !expanded }
                .semantics(mergeDescendants = true) {
                    // mergeDescendants reads icon, title and visible subtitle as one node.
                    // stateDescription picks one of two tr strings depending on expanded.
                    stateDescription = if (expanded) tr("rozwinięte") else tr("zwinięte")
                }
                .padding(start = 14.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BlockIcon(icon, iconColor)
            Spacer(Modifier.width(14.dp))
            Text(
                title,
                color = titleColor,
                style = Hop.t.bodyStrong,
                modifier = Modifier.weight(1f)
            )
            // The subtitle shows only while collapsed, so expanding frees that width for the
            // title.
            if (subtitle != null && !expanded) {
                Text(
                    subtitle,
                    color = c.inkSecondary,
                    style = Hop.t.body,
                    // up to 150dp, a single line ellipsized on overflow
                    modifier = Modifier.widthIn(max = 150.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(6.dp))
            }
            Glyph(
                G.CHEVRON, c.inkTertiary,
                modifier = Modifier.rotate(angle), size = 16.dp
            )
        }
        // content is composed only while expanded, so any state it remembers is discarded on
        // collapse. The 60 dp start inset lines it up with the header title: 14 + 32 + 14.
        if (expanded) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 60.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
                content = content
            )
        }
    }
}

// Renders a full-width note in the small body style, inset horizontally and from the top.
@Composable
fun BlockNote(text: String, color: Color = Hop.c.inkSecondary, modifier: Modifier = Modifier) {
    // The start and end insets are both Space.s24, and there is no bottom padding, so spacing
    // below is left to the caller.
    Text(text, style = Hop.t.bodyS, color = color,
        modifier = modifier.fillMaxWidth().padding(start = Space.s24, top = Space.s8, end = Space.s24))
}

/**
 * A circular 56 dp action with a label under it. A null checked makes it a plain button; true or
 * false makes it a switch with a state description and a ring shown only when on.
 */
@Composable
fun RoundAction(
    glyph: G,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    checked: Boolean? = null,
    color: Color = Hop.c.ice,
    plain: Boolean = false,
    description: String? = null,
) {
    val c = Hop.c
    val source = remember { MutableInteractionSource() }
    val scale = rememberPressScale(source)
    // The fill alpha for non-plain buttons comes from this table: checked in dark theme gives
    // 0.24; checked in light theme, or unchecked in dark, gives 0.16; unchecked in light gives
    // 0.10. A null checked counts as unchecked. plain uses color as given. Changes fade over
    // Hop.motion.ms(200).
    val bg by animateColorAsState(
        targetValue = if (plain) {
            color
        } else {
            color.copy(
                alpha = when {
                    checked == true && c.isDark -> 0.24f
                    checked == true -> 0.16f
                    c.isDark -> 0.16f
                    else -> 0.10f
                }
            )
        },
        animationSpec = tween(Hop.motion.ms(200)),
        label = "round",
    )
    // Only checked == true draws a ring in color; false and null both leave it transparent.
    val ring by animateColorAsState(
        targetValue = if (checked == true) color else Color.Transparent,
        animationSpec = tween(Hop.motion.ms(200)),
        label = "ring",
    )
    // The semantics are merged, so the glyph and label read as one node. description, when given,
    // is added as its content description.
    Column(
        modifier = modifier
            .widthIn(min = 72.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(16.dp))
            .clickable(interactionSource = source, indication = null,
                role = if (checked == null) Role.Button else Role.Switch, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // The on/off state description is set only in switch mode, when checked is
                // non-null.
                if (checked != null) stateDescription = tr(if (checked) "włączone" else "wyłączone")
                description?.let { contentDescription = it }
            }
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(bg)
                .border(2.dp, ring, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Glyph tint follows these rules: plain with the ice colour uses iceInk, plain with
            // any other colour uses white, and non-plain uses color itself. The glyph is drawn
            // filled only when checked is true.
            Glyph(glyph,
                if (plain) {
                    if (color == c.ice) c.iceInk else Color.White
                } else {
                    color
                }, size = 24.dp, filled = checked == true)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = c.inkPrimary, style = Hop.t.label, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/**
 * A bottom sheet listing glyph/text pairs under a heading, with a single button to close it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoSheet(
    title: String,
    bullets: List<Pair<G, String>>,
    onDismiss: () -> Unit,
) {
    val c = Hop.c
    // skipPartiallyExpanded makes the sheet open straight to full height. The zero-size drag
    // handle means no handle is drawn.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Hop.c.surface1,
        shape = RoundedCornerShape(topStart = Space.s24, topEnd = Space.s24),
        dragHandle = { Box(Modifier.size(0.dp)) },
    ) {
        Text(
            title,
            color = c.inkPrimary,
            style = Hop.t.title,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(Space.s16))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each pair is destructured into glyph and text. An empty list leaves only the title,
            // the spacing and the button.
            bullets.forEach { (glyph, text) ->
                Row(verticalAlignment = Alignment.Top) {
                    // Decorative icon, hidden from accessibility services
                    Box(
                        Modifier.size(32.dp).clip(CircleShape).background(c.surface2).clearAndSetSemantics { },
                        contentAlignment = Alignment.Center,
                    ) {
                        Glyph(glyph, c.inkPrimary, size = 18.dp)
                    }
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) lets long text wrap next to the fixed 32 dp icon instead of
                    // pushing the row wider. The 5 dp top padding moves it down from the icon's
                    // top edge.
                    Text(text, color = c.inkPrimary, style = Hop.t.body, modifier = Modifier.weight(1f).padding(top = 5.dp))
                }
            }
        }
        Spacer(Modifier.height(Space.s20))
        // The button calls the same onDismiss as a swipe or outside tap. The sheet's visibility
        // stays with the caller, who has to stop composing InfoSheet to close it.
        PrimaryButton(tr("Rozumiem"), onDismiss, modifier = Modifier.fillMaxWidth())
    }
}
