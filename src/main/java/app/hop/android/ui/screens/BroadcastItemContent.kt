/*
 * Draws one broadcast row for a lazy-list index and reports taps only by writing to MutableState
 * holders owned by the caller. A tap either opens a partner card or selects the item for actions,
 * and the caller reacts to those states. The caller's own items (mine) ignore both click and long
 * click.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.hop.android.model.BroadcastItem
import app.hop.android.model.HopUiState

private class BroadcastItemContent(
    private val items: List<BroadcastItem>,
    private val state: HopUiState,
    private val cardState: MutableState<CardOpen?>,
    private val actionsState: MutableState<BroadcastItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The current time comes from the UI state on each recomposition, so the row's time text
        // follows state updates.
        val nowS = state.nowSec
        BroadcastRow(
            item = item, nowSec = nowS,
            // A partner author opens its card; anyone else opens the actions.
            onClick = { if (!item.mine) { item.author.partner?.let { cardState.value = CardOpen(it, fromAd = false) } ?: run { actionsState.value = item } } },
            onLongClick = { if (!item.mine) actionsState.value = item }
        )
    }
}
