/*
 * Takes the tab being selected and passes it to select, together with the per-tab route stacks,
 * the HopController and the current-tab state held by this object.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.hop.android.model.HopController
import app.hop.android.ui.components.Tab

internal class SelectTab(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val controller: HopController,
    private val tab: MutableState<Tab>,
) : (Tab) -> Unit {
    override fun invoke(selected: Tab) =
        select(stacks, controller, tab, selected)
}
