/*
 * Compose effect cleanup that calls openChat(null) on the controller when the owning
 * DisposableEffect is disposed.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import app.hop.android.model.HopController

internal class ChatDisposable(private val controller: HopController) : DisposableEffectResult {
  override fun dispose() {
    controller.openChat(null)
  }
}
