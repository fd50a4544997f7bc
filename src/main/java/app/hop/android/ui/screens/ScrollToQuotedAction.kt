/*
 * Callback that animates the list to the quoted message, if there is one, by launching a coroutine
 * in the given scope.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import app.hop.android.model.ChatItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToQuotedAction(
  private val quoted: ChatItem?,
  private val scope: CoroutineScope,
  private val listState: LazyListState,
  private val items: List<ChatItem>,
  private val headerRows: Int,
) : () -> Unit {
  override fun invoke() {
    val item = quoted
    if (item != null) {
      // The list position is the item's index plus headerRows, so item 3 with 2 header rows
      // scrolls to position 5.
      scope.launch { listState.animateScrollToItem(items.indexOf(item) + headerRows) }
    }
  }
}
