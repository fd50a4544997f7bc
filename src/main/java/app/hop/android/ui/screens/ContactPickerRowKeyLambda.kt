package app.hop.android.ui.screens

import app.hop.android.model.ContactUi

class ContactPickerRowKeyLambda(
    private val key: (ContactUi) -> Any,
    private val items: List<ContactUi>,
) : (Int) -> Any {

    /**
     * Maps a list index to the per-contact value; index must index items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
