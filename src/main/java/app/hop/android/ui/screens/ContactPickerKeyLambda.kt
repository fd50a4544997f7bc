package app.hop.android.ui.screens

import app.hop.android.model.ContactUi

class ContactPickerKeyLambda(
    private val key: (ContactUi) -> Any,
    private val items: List<ContactUi>,
) : (Int) -> Any {

    /**
     * Maps a list index to the per-contact value; p1 must index items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
