/*
 * Holds mesh settings; by default the battery profile is BALANCED, relay is on, strangers use
 * CONTACT_REQUESTS and every other flag is off.
 */
package app.hop.android.model

import app.hop.core.model.StrangerPolicy
import app.hop.mesh.BatteryProfile

data class MeshSettings(
    val battery: BatteryProfile = BatteryProfile.BALANCED,
    val relay: Boolean = true,
    val strangers: StrangerPolicy = StrangerPolicy.CONTACT_REQUESTS,
    val hidden: Boolean = false,
    val sosRevealName: Boolean = false,
    val sosLocationUnverified: Boolean = false,
)
