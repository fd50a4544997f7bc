/*
 * Draws the contact at index i as a ContactRow with two actions: a select action that stores the
 * contact in the shared actions state, and a pick action that reports its key.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.hop.android.model.ContactUi

class ContactPickerItem(
    private val items: List<ContactUi>,
    private val onPick: (peerKey: String) -> Unit,
    private val actions: MutableState<ContactUi?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val contact = items[i]
        val onSelect = remember(contact) { ContactSelectAction(contact, actions) }
        // Keyed on onPick as well as the contact, so a new callback replaces the cached action.
        val onEntry = remember(onPick, contact) {
            ContactPickAction(onPick, contact)
        }
        ContactRow(contact, onSelect, onEntry)
    }
}
