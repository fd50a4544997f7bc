package app.hop.android.model

import app.hop.android.partner.PartnerLapse
import app.hop.android.partner.PartnerUi

/**
 * Several defaults read earlier parameters: profileName copies name, isContact copies verified,
 * and friend copies isContact, so those parameters must stay declared before their dependents. For
 * example, passing only verified = true gives isContact = true and friend = true, while passing
 * only isContact = false leaves friend false.
 */
data class ContactUi(
    val key: String,
    val name: String,
    val verified: Boolean,
    val hops: Int?,
    val blocked: Boolean,
    val status: String? = null,
    val online: Boolean = false,
    val canWrite: Boolean = true,
    /** A nickname the user assigned. */
    val nickname: String? = null,
    /** The first + last name the contact chose. */
    val fullName: String? = null,
    /** The contact's profile name; defaults to [name]. */
    val profileName: String = name,
    /** A secondary name shown under the main one. Null when none. */
    val secondaryName: String? = null,
    /** A verified contact we also follow back (the two-way "mutual" badge). */
    val mutual: Boolean = false,
    /** Whether this peer is a contact; defaults to [verified]. */
    val isContact: Boolean = verified,
    /** Defaults to [isContact]. */
    val friend: Boolean = isContact,
    val hiddenFrom: Boolean = false,
    val verifiedAtMs: Long? = null,
    /** Whether the name this peer claims may be shown. */
    val claimsName: Boolean = true,
    /** Our partnership's standing with this peer. Null when there is none. */
    val partner: PartnerUi? = null,
    /** The name saved for this peer as our partner. Null when none. */
    val partnerSavedName: String? = null,
    /** Why a partnership lapsed. Null when it did not. */
    val partnerLapse: PartnerLapse? = null,
    /** We marked this peer as not our partner. */
    val notPartner: Boolean = false,
    /** The partner this contact resembles, if any. */
    val resemblesPartner: String? = null,
    /** This peer imitates a partner. */
    val mimicry: Boolean = false,
    /** This peer's mesh traffic is muted. */
    val nearbyMuted: Boolean = false
)
