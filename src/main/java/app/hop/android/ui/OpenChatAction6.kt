/*
 * Wraps openChat as a (String) -> Unit callback, passing each chat id to it together with the
 * per-tab route stacks and selected-tab state captured at construction.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.ui.components.Tab

internal class OpenChatAction6(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tab: MutableState<Tab>,
) : (String) -> Unit {
    override fun invoke(chatId: String) {
            openChat(stacks, tab, chatId)
        }
}
