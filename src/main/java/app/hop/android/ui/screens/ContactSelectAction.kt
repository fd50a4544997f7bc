package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState

import app.hop.android.model.ContactUi

// Marks the contact as the one whose actions are shown
internal class ContactSelectAction(
    private val contact: ContactUi,
    private val actions: MutableState<ContactUi?>,
) : () -> Unit {

    /**
     * Replaces any earlier selection and never clears it to null.
     */
    override fun invoke() {
        actions.value = contact
    }
}
