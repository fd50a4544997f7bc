package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.ui.components.Tab

/** Pops the top route off the current tab's stack. */
internal class PopTabStack71(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tabState: MutableState<Tab>,
) : () -> Unit {
    /**
     * Like PopTabStack70, hands over the MutableState itself, so a later tab switch is honoured.
     */
    override fun invoke() = pop(stacks, tabState)
}
