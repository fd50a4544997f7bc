/*
 * Callback that asks the controller to resend the captured item to peer, identified by the item's
 * id.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState
import app.hop.android.model.ChatItem
import app.hop.android.model.HopController

internal class ResendAction(
  private val controller: HopController,
  private val peer: String,
  private val item: ChatItem,
  private val sendError: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // The result r becomes text through sendErrorText, which setSendError writes into sendError.
    controller.resend(peer, item.id) { r -> setSendError(sendError, sendErrorText(r)) }
  }
}
