/*
 * Callback that passes only the captured item's id, not the item itself, to setViewer along with
 * the viewer state.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState
import app.hop.android.model.ChatItem

internal class ViewerAction(private val item: ChatItem, private val viewer: MutableState<String?>) : () -> Unit {
  override fun invoke() {
    setViewer(viewer, item.id)
  }
}
