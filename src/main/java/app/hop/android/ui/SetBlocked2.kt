/*
 * Passes the fp string and the blocked flag unchanged to HopController.setBlocked.
 */
package app.hop.android.ui

import app.hop.android.model.HopController

private class SetBlocked2(private val controller: HopController) :
    (String, Boolean) -> Unit {
    override fun invoke(fp: String, blocked: Boolean) =
        controller.setBlocked(fp, blocked)
}
