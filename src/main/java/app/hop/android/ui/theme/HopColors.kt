/*
 * Holds the Hop theme's color tokens together with line-weight and dash tokens in one immutable
 * data class, and defines four ready-made palettes in its companion object. The two base palettes,
 * Light and Dark, are built with the full constructor. Their high-contrast variants are made with
 * copy, so any token they don't override is taken from the base palette. The ribbon gradient is a
 * getter rather than a stored field, so it builds a new Brush from cyan and blue each time it is
 * read and follows any palette made by copy.
 */
package app.hop.android.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Full color palette for the Hop design system: a light and a dark mode.
 *
 * Each mode has a standard set and a high-contrast set, which boosts ink/accent contrast and
 * line weight.
 */
data class HopColors(
    val isDark: Boolean,
    // Panes & ground
    val bgVoid: Color,
    val bgBase: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val lineHair: Color,
    val lineStrong: Color,
    // Ink
    val inkPrimary: Color,
    val inkSecondary: Color,
    val inkTertiary: Color,
    // Chroma
    val cyan: Color,
    val cyanDim: Color,
    val blue: Color,
    val ice: Color,
    val iceInk: Color,
    // Warn & alarm
    val amber: Color,
    val amberDim: Color,
    val red: Color,
    val redText: Color,
    val alarmFill: Color,
    val alarmDeep: Color,
    val alarmPlate: Color,
    // Acknowledge
    val ack: Color,
    // Translucency (glass)
    val glowAlpha: Float,
    // Line weight & contrast tokens
    val hairline: Dp = 1.dp,
    val outline: Dp = 1.5.dp,
    val dashOn: Float = 4f,
    val dashOff: Float = 3f,
    val highContrast: Boolean = false,
    // Partner marker colors
    val partner: Color = Color(0xFF5B3FD6),
    val partnerInk: Color = Color(0xFFFFFFFF),
    val partnerDim: Color = Color(0xFFEEEAFD),
) {
    /** Accent ribbon: cyan → blue */
    val ribbon: Brush get() = Brush.horizontalGradient(listOf(cyan, blue))

    /**
     * The palettes are initialized in the order they are written. Each high-contrast variant reads
     * its base palette through copy, so it must stay below that base palette.
     */
    companion object {
        // Light sets no line, dash, highContrast or partner tokens, so it keeps the constructor
        // defaults: hairline 1 dp, outline 1.5 dp, dashes 4f on and 3f off, and the default
        // partner colors. Here ice and blue share the same value.
        val Light = HopColors(
            isDark = false,
            bgVoid = Color(0xFFEDF1F7),
            bgBase = Color(0xFFF7F9FC),
            surface1 = Color(0xFFFFFFFF),
            surface2 = Color(0xFFEEF2F8),
            surface3 = Color(0xFFE5EBF3),
            lineHair = Color(0xFFE4E9F1),
            lineStrong = Color(0xFFCCD5E2),
            inkPrimary = Color(0xFF0E1A33),
            inkSecondary = Color(0xFF56627C),
            inkTertiary = Color(0xFF8792A7),
            cyan = Color(0xFF0275AE),
            cyanDim = Color(0xFFD7F1FB),
            blue = Color(0xFF1F6BFF),
            ice = Color(0xFF1F6BFF),
            iceInk = Color(0xFFFFFFFF),
            amber = Color(0xFFA85F00),
            amberDim = Color(0xFFFFF3DE),
            alarmFill = Color(0xFFDC2F25),
            alarmDeep = Color(0xFFFFF5F4),
            alarmPlate = Color(0xFFFDE8E6),
            red = Color(0xFFD92D20),
            redText = Color(0xFFC0261B),
            ack = Color(0xFF0E9F6E),
            glowAlpha = 0.18f,
        )

        // Only ink, line, cyan, amber, weight and partner tokens change. Surfaces, blue, ice, the
        // alarm colors, ack and glowAlpha 0.18f all come from Light. Lines get heavier: hairline
        // goes from 1 to 1.5 dp and outline from 1.5 to 2 dp. The dash pattern also lengthens from
        // 4/3 to 6/4.
        val LightHighContrast = Light.copy(
            lineHair = Color(0xFFB8C3D3),
            lineStrong = Color(0xFF7D8BA3),
            inkPrimary = Color(0xFF000814),
            inkSecondary = Color(0xFF2B3750),
            inkTertiary = Color(0xFF4F5B73),
            cyan = Color(0xFF005A87),
            amber = Color(0xFF7A4500),
            hairline = 1.5.dp,
            outline = 2.dp,
            dashOn = 6f,
            dashOff = 4f,
            highContrast = true,
            partner = Color(0xFF4527B8),
            partnerInk = Color(0xFFFFFFFF),
            partnerDim = Color(0xFFE2DBFB),
        )

        // Unlike Light, Dark overrides all three partner colors. It also uses a higher glowAlpha,
        // 0.35f against 0.18f. Here ack and ice share the same value.
        val Dark = HopColors(
            isDark = true,
            bgVoid = Color(0xFF04060B),
            bgBase = Color(0xFF070A12),
            surface1 = Color(0xFF0C111C),
            surface2 = Color(0xFF121927),
            surface3 = Color(0xFF1A2234),
            lineHair = Color(0xFF1A2233),
            lineStrong = Color(0xFF2A3550),
            inkPrimary = Color(0xFFEEF4FF),
            inkSecondary = Color(0xFF9AA8C2),
            inkTertiary = Color(0xFF5F6B84),
            cyan = Color(0xFF22E1FF),
            cyanDim = Color(0xFF0E4F5E),
            blue = Color(0xFF1F6BFF),
            ice = Color(0xFFDDF6FF),
            iceInk = Color(0xFF04121A),
            amber = Color(0xFFFFB547),
            amberDim = Color(0xFF3A2A0E),
            alarmFill = Color(0xFFD92A1F),
            alarmDeep = Color(0xFF160505),
            alarmPlate = Color(0xFF2A0806),
            red = Color(0xFFFF4438),
            redText = Color(0xFFFF6A5F),
            ack = Color(0xFFDDF6FF),
            glowAlpha = 0.35f,
            partner = Color(0xFFC4B5FF),
            partnerInk = Color(0xFF1A0F4D),
            partnerDim = Color(0xFF241B4D),
        )

        // Unlike LightHighContrast, this variant leaves cyan and amber as they are in Dark and
        // changes only ink, line, weight, dash and partner tokens. It keeps the same weight and
        // dash steps as the light variant: 1.5 dp, 2 dp and 6/4.
        val DarkHighContrast = Dark.copy(
            lineHair = Color(0xFF3A4866),
            lineStrong = Color(0xFF4A5A7E),
            inkPrimary = Color(0xFFFFFFFF),
            inkSecondary = Color(0xFFC3CEE0),
            inkTertiary = Color(0xFF8A97B0),
            hairline = 1.5.dp,
            outline = 2.dp,
            dashOn = 6f,
            dashOff = 4f,
            highContrast = true,
            partner = Color(0xFFD9CFFF),
            partnerInk = Color(0xFF0F0833),
            partnerDim = Color(0xFF2E2360),
        )
    }
}
