package app.hop.android.ui.screens

import app.hop.android.model.ContactUi

// Default content type: none
object ContactPickerNullKey : (ContactUi) -> Any? {
    /**
     * Returns null for every contact, so all items share one content type.
     */
    override fun invoke(contact: ContactUi): Nothing? = null
}
