/*
 * Adapts HopController.unhideAd into a (String) -> Unit callback, forwarding each received id
 * straight to the controller it was built with.
 */
package app.hop.android.ui

import app.hop.android.model.HopController

internal class UnhideAdAction57(
    private val controller: HopController,
) : (String) -> Unit {
    override fun invoke(id: String) {
                            controller.unhideAd(id)
                        }
}
