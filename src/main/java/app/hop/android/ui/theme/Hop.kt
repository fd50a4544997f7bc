/*
 * Gives composables short access to the current colors, type and motion values, read from their
 * composition locals.
 */
package app.hop.android.ui.theme

import androidx.compose.runtime.Composable

object Hop {
    val c: HopColors @Composable get() = LocalHopColors.current
    val t: HopType @Composable get() = LocalHopType.current
    val motion: HopMotion @Composable get() = LocalHopMotion.current
}
