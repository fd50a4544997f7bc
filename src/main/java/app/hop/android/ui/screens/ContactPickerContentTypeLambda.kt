package app.hop.android.ui.screens

import app.hop.android.model.ContactUi

class ContactPickerContentTypeLambda(
    private val contentType: (ContactUi) -> Any?,
    private val items: List<ContactUi>,
) : (Int) -> Any? {

    /**
     * Maps a list index to the per-contact value; index must index items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
