package app.hop.android.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Nothing to undo when the screen pauses or is disposed. */
class LocationAccessPauseOrDispose(private val scope: LifecycleResumePauseEffectScope) :
  LifecyclePauseOrDisposeEffectResult {
  /**
   * Runs on every pause as well as on disposal, doing nothing each time.
   */
  override fun runPauseOrOnDisposeEffect() {
  }
}
