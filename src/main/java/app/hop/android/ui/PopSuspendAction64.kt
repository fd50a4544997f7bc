/*
 * Wraps pop as a suspending function taking a CoroutineScope, so it can be passed where a suspend
 * (CoroutineScope) -> Unit is expected; each call runs pop with the captured route stacks and tab
 * state.
 */
package app.hop.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.ui.components.Tab
import kotlinx.coroutines.CoroutineScope

internal class PopSuspendAction64(
    private val stacks: SnapshotStateMap<Tab, List<Route>>,
    private val tab: MutableState<Tab>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            pop(stacks, tab)
        }
}
