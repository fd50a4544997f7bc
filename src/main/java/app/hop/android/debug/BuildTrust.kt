package app.hop.android.debug

import app.hop.android.update.UpdateKeys
import app.hop.core.partner.PartnerRootKey
import app.hop.core.partner.PartnerRoots

/**
 * Trust roots used by this build: the production partner roots and update keys.
 */
object BuildTrust {
    /**
     * Getters rather than stored values, so every read goes back to the production sets.
     */
    val partnerRoots: List<PartnerRootKey> get() = PartnerRoots.PRODUCTION
    val updateKeys: Map<String, ByteArray> get() = UpdateKeys.PRODUCTION
}
