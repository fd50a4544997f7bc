/*
 * Provides three fixed composable button contents, each a Text labeled through tr; as object
 * properties, the lambdas are built once and reused.
 */
package app.hop.android.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

// Content lambdas of the update banner's buttons.
@Suppress("ktlint:standard:property-naming")
internal object UpdateBannerLabels {
    /**
     * Secondary ink with no explicit style, so Text falls back to its ambient LocalTextStyle.
     */
    val later: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Później"),
            color = Hop.c.inkSecondary,
        )
    }

    /**
     * Same color and style as restart; only the label differs.
     */
    val download: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Pobierz"),
            color = Hop.c.blue,
            style = Hop.t.bodyStrong,
        )
    }

    val restart: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Uruchom ponownie"),
            color = Hop.c.blue,
            style = Hop.t.bodyStrong,
        )
    }
}
