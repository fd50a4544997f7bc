/*
 * Forwards a name and a blocked flag straight to HopController.setBlocked.
 */
package app.hop.android.ui

import app.hop.android.model.HopController

private class SetBlocked(private val controller: HopController) :
    (String, Boolean) -> Unit {
    override fun invoke(name: String, blocked: Boolean) =
        controller.setBlocked(name, blocked)
}
