package app.hop.core.partner

/**
 * Partner categories. Unknown or missing codes are treated as [OTHER].
 */
enum class PartnerCategory(val code: Int) {
    OTHER(0),
    SHOP(1),
    GASTRONOMY(2),
    EVENTS(3),
    SERVICES(4),
    PUBLIC_INSTITUTION(5),
    TRANSPORT(6),
    TOURISM(7),
    NGO(8),
    ;

    companion object {
        /**
         * Lookup uses the numeric code, not the ordinal, so changing a code changes how stored
         * values are read.
         */
        fun of(code: Long?): PartnerCategory = entries.firstOrNull { code != null && it.code.toLong() == code } ?: OTHER
    }
}
