/*
 * Wraps pop as a no-argument callback that calls it with the per-tab route stacks map and
 * selected-tab state captured when the object was built.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.ui.components.Tab

internal class PopAction66(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
            pop(stacks, tab)
        }
}
