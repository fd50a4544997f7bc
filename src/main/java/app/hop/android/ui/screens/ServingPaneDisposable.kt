package app.hop.android.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposes [ServingPane]'s keep-awake effect: turns keep-screen-on off again
 * so the display may sleep.
 */
class ServingPaneDisposable(private val view: View) : DisposableEffectResult {
  override fun dispose() {
    // Left on, the flag keeps the display awake while this view shows.
    view.keepScreenOn = false
  }
}
