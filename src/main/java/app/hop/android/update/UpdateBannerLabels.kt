package app.hop.android.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

// Content lambdas of the update banner's buttons.
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsUpdateBannerKt {
    /**
     * Kept as single stored values so every recomposition reuses the same lambda instead of
     * creating a new one.
     */
    val `lambda$1540000953`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Później"),
            color = Hop.c.inkSecondary,
        )
    }

    /**
     * Both action labels use blue bodyStrong text, while the first label uses secondary ink
     * without that style.
     */
    val `lambda$-2036155660`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Pobierz"),
            color = Hop.c.blue,
            style = Hop.t.bodyStrong,
        )
    }

    val `lambda$1515993707`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Uruchom ponownie"),
            color = Hop.c.blue,
            style = Hop.t.bodyStrong,
        )
    }
}
