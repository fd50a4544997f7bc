/*
 * No-argument function object that hands the shared per-tab route stacks and the selected-tab
 * state to openRoom.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.hop.android.ui.components.Tab

internal class OpenRoom(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() = openRoom(stacks, tab)
}
