package app.hop.android.ui

import app.hop.android.model.HopController

internal class UnhideAdAction57(
    private val receiver: HopController,
) : (String) -> Unit {
    /**
     * Forwards the string unchanged to the controller; nothing is checked here first.
     */
    override fun invoke(p1: String) {
                            receiver.unhideAd(p1)
                        }
}
