/*
 * Callback that hands the actionsFor state and its captured chat item to setActionsFor.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState
import app.hop.android.model.ChatItem

internal class ShowActionsAction(private val item: ChatItem, private val actionsFor: MutableState<ChatItem?>) : () -> Unit {
  override fun invoke() {
    setActionsFor(actionsFor, item)
  }
}
