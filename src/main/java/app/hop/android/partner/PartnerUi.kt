/*
 * Flattens partner data from a certificate, a profile or both into one immutable UI model whose
 * ids are strings made by hex(). The certificate-based factory prefers profile text and logo,
 * while the profile-only factory leaves certificate fields null, which fromFeedOnly then uses to
 * tell the two apart.
 */
package app.hop.android.partner

import app.hop.core.model.toHex
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerProfile

data class PartnerUi(
    val partnerId: String,
    val displayName: String,
    val legalName: String,
    val taxId: String? = null,
    val category: Int = 0,
    val city: String? = null,
    val website: String? = null,
    val phone: String? = null,
    val description: String? = null,
    val logoHash: String? = null,
    val verifiedSinceMs: Long? = null,
    val certExpiresAtMs: Long? = null,
    val keyFingerprint: String? = null,
    val nodeKey: String? = null,
) {
    /** True when no certificate backs this partner, only a profile. */
    val fromFeedOnly: Boolean get() = certExpiresAtMs == null

    companion object {
        /**
         * Identity, contact fields and category come from the certificate details. Description
         * falls back to the certificate's when the profile is absent or its description is null,
         * and logo hash and verification time stay null without a profile.
         */
        fun of(cert: PartnerCert, nodeKey: String, profile: PartnerProfile?): PartnerUi {
            val d = cert.details
            return PartnerUi(
                partnerId = cert.partnerId.hex(),
                displayName = d.displayName,
                legalName = d.legalName,
                taxId = d.taxId,
                category = d.category.code,
                city = d.city,
                website = d.website,
                phone = d.phone,
                description = profile?.description ?: d.description,
                logoHash = profile?.logoHash?.toHex(),
                verifiedSinceMs = profile?.verifiedSince,
                certExpiresAtMs = cert.expiresAt,
                keyFingerprint = cert.subjectNodeId.fingerprint(),
                nodeKey = nodeKey,
            )
        }

        /**
         * Leaves certExpiresAtMs and keyFingerprint null, so fromFeedOnly is true for every result
         * of this factory; nodeKey may also be null here.
         */
        fun of(profile: PartnerProfile, nodeKey: String?): PartnerUi = PartnerUi(
            partnerId = profile.partnerId.hex(),
            displayName = profile.displayName,
            legalName = profile.legalName,
            taxId = profile.taxId,
            category = profile.category.code,
            city = profile.city,
            website = profile.website,
            phone = profile.phone,
            description = profile.description,
            logoHash = profile.logoHash?.toHex(),
            verifiedSinceMs = profile.verifiedSince,
            nodeKey = nodeKey,
        )
    }
}
