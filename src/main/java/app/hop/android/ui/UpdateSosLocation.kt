/*
 * Forwards a location and the caller-supplied nowMs to HopController.updateSosLocation; the time
 * comes from the caller, not from a clock read here.
 */
package app.hop.android.ui

import app.hop.android.model.HopController
import app.hop.core.model.GeoPoint

private class UpdateSosLocation(private val controller: HopController) :
    (GeoPoint, Long) -> Unit {
    override fun invoke(location: GeoPoint, nowMs: Long) =
        controller.updateSosLocation(location, nowMs)
}
