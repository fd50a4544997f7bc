/*
 * Holds a partner's public profile and converts it to and from an integer-keyed CBOR map. The
 * constructor checks every field by building a throwaway PartnerDetails, then checks the
 * description length, the logo hash size and verifiedSince. fromCbor reads each key with the same
 * limits and reports any rejection from the constructor as a malformed profile.
 */
package app.hop.core.partner

import app.hop.core.protocol.Cbor

/**
 * A partner's human-facing profile, validated on construction.
 */
class PartnerProfile(
    val partnerId: PartnerId,
    val displayName: String,
    val legalName: String,
    val taxId: String? = null,
    val category: PartnerCategory = PartnerCategory.OTHER,
    val city: String? = null,
    val website: String? = null,
    val phone: String? = null,
    val description: String? = null,
    logoHash: ByteArray? = null,
    val verifiedSince: Long,
) {

    /**
     * The logo is copied here and again in the getter, so callers can never change the stored hash
     * bytes.
     */
    private val logo: ByteArray? = logoHash?.copyOf()
    val logoHash: ByteArray? get() = logo?.copyOf()

    init {
        // Same invariants as the partner details, plus the description cap.
        PartnerDetails(displayName, legalName, taxId, category, city, website, phone, null)
        description?.let {
            try {
                checkText(it, PartnerProtocol.MAX_PROFILE_DESCRIPTION, "description")
            } catch (e: PartnerFormatException) {
                // The check's format error is rethrown as IllegalArgumentException, so constructor
                // callers see one exception type, which fromCbor maps back to malformed.
                throw IllegalArgumentException(e.message, e)
            }
        }
        // The hash must be exactly 32 bytes, so a 31-byte array is rejected.
        require(logo == null || logo.size == 32) { "logo hash must be a SHA-256" }
        require(verifiedSince >= 0) { "verifiedSince must be ≥ 0" }
    }

    // Card keys: 1 partner_id, 2 display_name, 3 legal_name, 4 tax_id,
    //            5 category,   6 city,         7 website,    8 phone,
    //            9 description, 10 logo_hash,   11 verified_since
    fun toCbor(): Cbor.Map = Cbor.map(
        1 to partnerId.toByteArray().cbor(),
        2 to displayName.cbor(),
        3 to legalName.cbor(),
        4 to taxId?.let { it.cbor() },
        5 to category.code.cbor(),
        6 to city?.let { it.cbor() },
        7 to website?.let { it.cbor() },
        8 to phone?.let { it.cbor() },
        9 to description?.let { it.cbor() },
        10 to logo?.let { it.cbor() },
        11 to verifiedSince.cbor(),
    )

    /**
     * Comparing the encodings compares logo contents, not array identity; equal profiles share
     * partnerId, so hashCode stays consistent.
     */
    override fun equals(other: Any?): Boolean = other is PartnerProfile && other.toCbor() == toCbor()
    override fun hashCode(): Int = partnerId.hashCode()
    override fun toString(): String = "PartnerProfile(${partnerId.hex()}, '$displayName')"

    companion object {
        /**
         * The partner id must be exactly 16 bytes, matching PartnerProtocol.ID_SIZE.
         */
        private val ID = 16..16

        internal fun fromCbor(c: Cbor): PartnerProfile {
            val f = Fields(c as? Cbor.Map ?: malformed("profile must be a map"), "profile")
            return try {
                PartnerProfile(
                    partnerId = PartnerId(f.bytes(1, ID)),
                    displayName = f.text(2, PartnerProtocol.MAX_DISPLAY_NAME),
                    legalName = f.text(3, PartnerProtocol.MAX_LEGAL_NAME),
                    taxId = f.textOrNull(4, PartnerProtocol.MAX_TAX_ID),
                    category = PartnerCategory.of(f.longOrNull(5)),
                    city = f.textOrNull(6, PartnerProtocol.MAX_CITY),
                    website = f.httpsOrNull(7, PartnerProtocol.MAX_WEBSITE),
                    phone = f.textOrNull(8, PartnerProtocol.MAX_PHONE),
                    description = f.textOrNull(9, PartnerProtocol.MAX_PROFILE_DESCRIPTION),
                    logoHash = f.bytesOrNull(10, 32..32),
                    verifiedSince = f.uint(11),
                )
            } catch (e: IllegalArgumentException) {
                // A null message falls back to a fixed text.
                malformed(e.message ?: "invalid field")
            }
        }
    }
}
