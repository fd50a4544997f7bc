/*
 * Callback that passes the replyTo state and its captured chat item to setReplyTo.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState
import app.hop.android.model.ChatItem

internal class ReplyAction(private val item: ChatItem, private val replyTo: MutableState<ChatItem?>) : () -> Unit {
  override fun invoke() {
    setReplyTo(replyTo, item)
  }
}
