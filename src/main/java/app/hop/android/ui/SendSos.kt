package app.hop.android.ui

import app.hop.android.model.HopController
import app.hop.core.model.GeoPoint

/**
 * Adapts HopController.sendSos to a four-argument function type; body, location and expiry may
 * each be null, and all four values pass through unchanged.
 */
private class SendSos(private val controller: HopController) :
    (String?, GeoPoint?, Long?, Boolean) -> Unit {
    override fun invoke(
        body: String?,
        location: GeoPoint?,
        expiresInMs: Long?,
        muteChat: Boolean
    ) =
        controller.sendSos(body, location, expiresInMs, muteChat)
}
