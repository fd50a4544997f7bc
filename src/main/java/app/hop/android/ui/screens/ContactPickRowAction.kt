/*
 * Works like ContactPickAction: invoking it calls onPick with the stored contact's key.
 */
package app.hop.android.ui.screens

import app.hop.android.model.ContactUi

internal class ContactPickRowAction(
    private val onPick: (peerKey: String) -> Unit,
    private val contact: ContactUi,
) : () -> Unit {

    override fun invoke() = onPick(contact.key)
}
