package app.hop.android.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * The type ramp as `TextStyle`s.
 *
 * Bricolage Grotesque is a single **variable** font: each style sets its
 * `wght`/`wdth`/`opsz` axis values via [bricolage], so every role comes off
 * the same file without loading many weights.
 */
data class HopType(
    val displayXl: TextStyle = bricolage(600, 85f, 96f).style(
        fontSize = 60.sp,
        lineHeight = 62.sp,
        letterSpacing = (-0.02).em,
    ).copy(fontFeatureSettings = "tnum"),                                         // tabular figures

    val display: TextStyle = bricolage(560, 95f, 48f).style(
        fontSize = 34.sp,
        lineHeight = 40.sp,
        letterSpacing = (-0.015).em,
    ),

    val dataL: TextStyle = bricolage(560, 90f, 36f).style(
        fontSize = 30.sp,
        lineHeight = 34.sp,
    ).copy(fontFeatureSettings = "tnum"),                     // tabular figures

    val titleL: TextStyle = bricolage(600, 100f, 28f).style(
        fontSize = 28.sp,
        lineHeight = 32.sp,
        letterSpacing = (-0.01).em,
    ),

    val title: TextStyle = bricolage(580, 100f, 22f).style(
        fontSize = 21.sp,
        lineHeight = 27.sp,
    ),

    val titleS: TextStyle = bricolage(580, 100f, 18f).style(
        fontSize = 18.sp,
        lineHeight = 24.sp,
    ),

    val bodyL: TextStyle = bricolage(400, 100f, 17f).style(
        fontSize = 17.sp,
        lineHeight = 24.sp,
    ),

    val body: TextStyle = bricolage(400, 100f, 15f).style(
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),

    val bodyStrong: TextStyle = bricolage(560, 100f, 16f).style(
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),

    val bodyS: TextStyle = bricolage(400, 100f, 13f).style(
        fontSize = 13.sp,
        lineHeight = 18.sp,
    ),

    val button: TextStyle = bricolage(580, 100f, 16f).style(
        fontSize = 16.sp,
        lineHeight = 20.sp,
    ),

    val label: TextStyle = bricolage(560, 100f, 13f).style(
        fontSize = 13.sp,
        lineHeight = 17.sp,
        letterSpacing = 0.005.em,
    ),

    val labelS: TextStyle = bricolage(520, 100f, 12f).style(
        fontSize = 12.sp,
        lineHeight = 15.sp,
        letterSpacing = 0.01.em,
    ),

    val dataMono: TextStyle =
        martian(400, 100f).style(fontSize = 12.sp, lineHeight = 16.sp),

    val nav: TextStyle = bricolage(560, 100f, 12f).style(
        fontSize = 12.sp,
        lineHeight = 14.sp,
    ),

    val sosButton: TextStyle = bricolage(700, 90f, 48f).style(
        fontSize = 40.sp,
        lineHeight = 44.sp,
    ),

    val sosPlate: TextStyle = bricolage(700, 100f, 14f).style(
        fontSize = 14.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.04.em,
    ),

    val hero: TextStyle = bricolage(800, 92f, 72f).style(
        fontSize = 36.sp,
        lineHeight = 39.sp,
        letterSpacing = (-0.02).em,
    ),

    /** Small Martian Mono tags. */
    val chip: TextStyle = martian(400, 100f).style(
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.02.em,
    ),
)
