/*
 * Forwards an on/off flag to HopController.setSosSharing.
 */
package app.hop.android.ui

import app.hop.android.model.HopController

private class SetSosSharing(private val controller: HopController) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = controller.setSosSharing(on)
}
