/*
 * Undoes a receiver registration when the Compose effect is disposed, acting only when the
 * registered flag is true.
 */
package app.hop.android.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Unregisters the receiver, if it was registered, ignoring any failure. */
class LocationAccessDisposable(
  private val registered: Boolean,
  private val scope: DisposableEffectScope,
  private val context: Context,
  private val receiver: LocationAccessReceiver,
) : DisposableEffectResult {
  override fun dispose() {
    // runCatching swallows any failure from unregistering, so it does not surface from dispose.
    if (registered) runCatching { context.unregisterReceiver(receiver) }
  }
}
