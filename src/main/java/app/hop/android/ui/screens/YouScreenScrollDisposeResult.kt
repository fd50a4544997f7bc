/*
 * When the effect is disposed, copies the scroll state's current position into YouScroll, so the
 * value outlives the composition.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

class YouScreenScrollDisposeResult(private val scroll: ScrollState) : DisposableEffectResult {
    override fun dispose() {
        YouScroll.value = scroll.value
    }
}
