/*
 * Maps the theme's dark and high-contrast flags onto the colours and ring width one radar scene
 * uses, each computed once at construction.
 */
package app.hop.android.ui.components

import androidx.compose.ui.graphics.Color
import app.hop.android.ui.theme.HopColors

/**
 * Colours for one radar scene, derived from the live theme.
 */
internal class RadarPalette(c: HopColors) {
    val disc = if (c.isDark) c.surface2 else Color.White
    /**
     * High contrast in light mode takes precedence; dark mode otherwise uses the theme cyan.
     */
    val blue = if (c.highContrast && !c.isDark) Color(0xFF005A87) else if (c.isDark) c.cyan else Color(0xFF1F6BFF)
    val blue2 = if (c.isDark) c.cyan else Color(0xFF19B4EE)
    val neutral = if (c.isDark) Color(0xFF5F6B84) else if (c.highContrast) Color(0xFF7D8BA3) else Color(0xFFC9D2DF)
    /**
     * Only high contrast picks a fixed colour per mode; otherwise gridGreen serves both modes.
     */
    val green = if (c.highContrast) if (c.isDark) Color(0xFF2BC48F) else Color(0xFF0B7A55) else gridGreen
    val halo = c.bgBase
    val ink = c.inkPrimary
    val ink2 = c.inkSecondary
    val ink3 = c.inkTertiary
    val ring = if (c.highContrast) 3f else 2.5f
}
