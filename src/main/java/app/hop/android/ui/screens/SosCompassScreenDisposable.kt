package app.hop.android.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposes [SosCompassScreen]'s keep-awake effect: turns keep-screen-on off
 * on leaving the screen.
 */
class SosCompassScreenDisposable(private val view: View) : DisposableEffectResult {
  override fun dispose() {
    // Runs on leaving the screen; otherwise the display would stay awake.
    view.keepScreenOn = false
  }
}
