package app.hop.android.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing tokens, so hand-written paddings stay on a shared scale.
 */
object Space {
    /**
     * Each name is its dp value (s12 = 12.dp); keep name and value matched.
     */
    val s2 = 2.dp
    val s4 = 4.dp
    val s8 = 8.dp
    val s12 = 12.dp
    val s16 = 16.dp
    val s20 = 20.dp
    val s24 = 24.dp
    val s32 = 32.dp
    val s40 = 40.dp
    val s56 = 56.dp
    val s72 = 72.dp

    /** Screen gutters. */
    val margin = s20
}
