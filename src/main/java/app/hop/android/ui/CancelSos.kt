/*
 * Wraps HopController.cancelSos in a no-argument function object.
 */
package app.hop.android.ui

import app.hop.android.model.HopController

private class CancelSos(private val controller: HopController) : () -> Unit {
    override fun invoke() = controller.cancelSos()
}
