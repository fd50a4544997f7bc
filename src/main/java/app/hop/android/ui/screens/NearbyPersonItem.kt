/*
 * Draws one nearby person from items as a NearbyPersonRow. For the entry at index i it builds an
 * AddVerifyTarget from the person's key and label, then a click action and, only when a controller
 * exists, an add action. Both actions share the adding and addingOpen state.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.hop.android.model.ContactUi
import app.hop.android.model.HopController

class NearbyPersonItem(
    private val items: List<ContactUi>,
    private val reduced: Boolean,
    private val controller: HopController?,
    private val onOpen: (String) -> Unit,
    private val adding: MutableState<AddVerifyTarget?>,
    private val addingOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ui = items[i]
        val target = AddVerifyTarget(ui.key, addVerifyLabel(ui.name, false), false)
        val cellModifier = Modifier.listMotion(scope, reduced)
        // The click action is rebuilt when the person, controller, callback or target changes.
        val onClick = remember(ui, controller, onOpen, target) {
            ContactClick(ui, controller, onOpen, target, adding, addingOpen)
        }
        // The add action is only offered when a controller is available
        val onAdd = if (controller == null) null else remember(target) { AddVerifyOpen(target, adding, addingOpen) }
        NearbyPersonRow(ui, cellModifier, onClick, onAdd)
    }
}
