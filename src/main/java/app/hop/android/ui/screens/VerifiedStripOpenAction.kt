/*
 * Click action that passes the contact's key to the open callback.
 */
package app.hop.android.ui.screens

import app.hop.android.model.ContactUi

internal class VerifiedStripOpenAction(
    private val onOpen: (String) -> Unit,
    private val p: ContactUi,
) : () -> Unit {
    override fun invoke() {
        onOpen(p.key)
    }
}
