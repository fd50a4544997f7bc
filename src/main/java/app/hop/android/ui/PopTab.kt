/*
 * No-argument callback that passes the per-tab route stacks and the current-tab state to pop.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.hop.android.ui.components.Tab

private class PopTab(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() = pop(stacks, tab)
}
