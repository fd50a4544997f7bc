package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.ui.components.Tab

/** Pops the top route off the current tab's stack. */
internal class PopTabStack70(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tabState: MutableState<Tab>,
) : () -> Unit {
    /**
     * Passes the state holder rather than its value, so pop sees whichever tab is selected when
     * invoked.
     */
    override fun invoke() = pop(stacks, tabState)
}
