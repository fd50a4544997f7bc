/*
 * Builds the app's Compose theme. Font helpers load variable fonts with explicit axis values, and
 * `style` turns a font family into a `TextStyle` with centered line height. `HopTheme` picks one
 * of four color sets from the dark and high-contrast flags and maps it onto a Material 3 color
 * scheme. It then provides the colors, type, motion settings and text selection colors to its
 * content through composition locals, whose defaults apply when no `HopTheme` is above a caller.
 */
package app.hop.android.ui.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.hop.android.R

/**
 * Center places glyphs in the middle of the line box, and Trim.None keeps the full spacing above
 * the first line and below the last; `style` attaches this to every style it builds.
 */
private val centeredLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

val LocalHopColors: ProvidableCompositionLocal<HopColors> = staticCompositionLocalOf { HopColors.Light }

val LocalHopType: ProvidableCompositionLocal<HopType> = staticCompositionLocalOf { HopType() }

val LocalHopMotion: ProvidableCompositionLocal<HopMotion> = staticCompositionLocalOf { HopMotion() }

/**
 * Typography. Bricolage and Martian Mono are variable fonts; weight and width — plus optical size
 * for Bricolage — are selected with [FontVariation.Settings].
 */
@OptIn(ExperimentalTextApi::class)
internal fun bricolage(weight: Int, width: Float = 100f, opsz: Float = 24f): FontFamily = FontFamily(
    Font(
        R.font.bricolage,
        FontWeight(weight),
        variationSettings = FontVariation.Settings(
            FontVariation.weight(weight),
            FontVariation.width(width),
            FontVariation.Setting("opsz", opsz),
        ),
    ),
)

/**
 * Like `bricolage`, except there is no optical size axis. The weight goes in twice: as
 * `FontWeight` for font matching and as the wght variation that actually shapes the glyphs.
 */
@OptIn(ExperimentalTextApi::class)
internal fun martian(weight: Int, width: Float = 100f): FontFamily = FontFamily(
    Font(
        R.font.martian_mono,
        FontWeight(weight),
        variationSettings = FontVariation.Settings(
            FontVariation.weight(weight),
            FontVariation.width(width),
        ),
    ),
)

/**
 * For example, `martian(400).style(12.sp, 16.sp)` gives a style with 0.sp letter spacing and the
 * shared centered line height.
 */
internal fun FontFamily.style(
    fontSize: TextUnit,
    lineHeight: TextUnit,
    letterSpacing: TextUnit = 0.sp,
) = TextStyle(
    fontFamily = this,
    fontSize = fontSize,
    lineHeight = lineHeight,
    letterSpacing = letterSpacing,
    lineHeightStyle = centeredLineHeight,
)

@Composable
fun HopTheme(
    darkTheme: Boolean,
    highContrast: Boolean,
    reducedMotion: Boolean,
    batterySaver: Boolean,
    content: @Composable () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // With no keys, `remember` reads the setting once while `HopTheme` stays in composition, so
    // later changes to the system setting are not seen. A missing setting falls back to 1f, and
    // only a scale of exactly 0f counts as reduced; a scale of 0.5f does not.
    val systemMotionReduced = remember {
        android.provider.Settings.Global.getFloat(
            context.contentResolver,
            android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
    // Order matters: the combined case must come first. With dark and high contrast both on,
    // checking `darkTheme` alone first would pick `Dark` and drop the high-contrast colors.
    val colors = when {
        darkTheme && highContrast -> HopColors.DarkHighContrast
        darkTheme -> HopColors.Dark
        highContrast -> HopColors.LightHighContrast
        else -> HopColors.Light
    }
    // Remembered so the same `HopType` instance is provided on every recomposition and the static
    // local does not invalidate its readers.
    val type = remember { HopType() }
    // The base scheme follows `colors.isDark`, and Material roles not overridden below keep that
    // base scheme's defaults.
    val scheme = if (colors.isDark) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme = scheme.copy(
            primary = colors.ice,
            onPrimary = colors.iceInk,
            background = colors.bgBase,
            onBackground = colors.inkPrimary,
            surface = colors.surface1,
            onSurface = colors.inkPrimary,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.inkSecondary,
            error = colors.red,
            outline = colors.lineStrong,
            surfaceContainerLow = colors.surface1,
            surfaceContainer = colors.surface1,
            surfaceContainerHigh = colors.surface2,
        ),
    ) {
        // Static locals recompose everything below them when a value changes. A new HopMotion is
        // built on every recomposition, and reduced is true if either the app or the system
        // asks for it.
        CompositionLocalProvider(
            LocalHopColors provides colors,
            LocalHopType provides type,
            LocalHopMotion provides HopMotion(
                reduced = reducedMotion || systemMotionReduced,
                saver = batterySaver,
            ),
            LocalTextSelectionColors provides TextSelectionColors(
                handleColor = colors.cyan,
                backgroundColor = colors.cyan.copy(alpha = 0.3f),
            ),
        ) {
            content()
        }
    }
}
