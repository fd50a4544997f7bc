package app.hop.core.partner

/**
 * The identity details a certificate carries.
 */
data class PartnerDetails(
    /** The short display name. */
    val displayName: String,
    /** The legal name. */
    val legalName: String,
    /** Optional tax id. */
    val taxId: String? = null,
    /** The partner category. */
    val category: PartnerCategory = PartnerCategory.OTHER,
    /** Optional city. */
    val city: String? = null,
    /** Optional `https://` URL. */
    val website: String? = null,
    /** Optional contact phone. */
    val phone: String? = null,
    /** Optional short description. */
    val description: String? = null,
) {
    init {
        try {
            // Blank names are refused even when they are within the length limits.
            require(displayName.isNotBlank() && legalName.isNotBlank()) { "names must not be blank" }
            checkName(displayName, 40, "displayName")
            checkName(legalName, 100, "legalName")
            taxId?.let { checkName(it, 20, "taxId") }
            city?.let { checkName(it, 40, "city") }
            // The length is checked before the https check, so an overlong URL fails on its
            // length.
            website?.let {
                checkName(it, 80, "website")
                checkHttps(it, "website")
            }
            phone?.let { checkName(it, 20, "phone") }
            description?.let { checkText(it, 160, "description") }
        } catch (e: PartnerFormatException) {
            // The error is rethrown as IllegalArgumentException, and PartnerCert.decode turns that
            // back into a malformed error.
            throw IllegalArgumentException(e.message, e)
        }
    }
}
