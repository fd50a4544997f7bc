/*
 * Wraps openChat as a one-argument function; the stacks and tab state are fixed at construction,
 * and the chat id varies per call.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.hop.android.ui.components.Tab

private class OpenChat5(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tab: MutableState<Tab>,
) : (String) -> Unit {
    override fun invoke(chatId: String) = openChat(stacks, tab, chatId)
}
