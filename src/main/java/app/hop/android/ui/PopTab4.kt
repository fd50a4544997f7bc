/*
 * Wraps pop as a () -> Unit, with the stacks and the tab state fixed when it is built.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.hop.android.ui.components.Tab

private class PopTab4(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() = pop(stacks, tab)
}
