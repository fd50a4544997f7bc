/*
 * Holds one dated public post and converts it to and from an integer-keyed CBOR map. The init
 * block checks every field, so a post that exists has passed its text, link, period, area and
 * country rules. Format errors raised by the text and link checks are rethrown as
 * IllegalArgumentException, and fromCbor turns those back into a malformed error, so decoders see
 * only one failure type.
 */
package app.hop.core.partner

import app.hop.core.protocol.Cbor

/**
 * A dated public post, possibly targeted at named areas.
 *
 * Targeting: an empty [areas] list means the whole country; [country] names
 * it (ISO 3166-1 alpha-2) and is then required.
 */
data class PartnerPost(
    val postId: PostId,
    val partnerId: PartnerId,
    val title: String?,
    val text: String,
    val startsAt: Long,
    val endsAt: Long,
    val areas: List<PartnerArea> = emptyList(),
    val country: String? = null,
    val link: String? = null,
) {
    /**
     * All rejections here surface as IllegalArgumentException, either from require or rewrapped
     * below.
     */
    init {
        // Field format errors surface as constructor argument errors
        try {
            title?.let { checkText(it, MAX_TITLE, "title") }
            require(text.isNotBlank()) { "post text must not be blank" }
            checkText(text, MAX_TEXT, "text")
            link?.let {
                checkName(it, MAX_LINK, "link")
                checkHttps(it, "link")
            }
        } catch (e: PartnerFormatException) {
            throw IllegalArgumentException(e.message, e)
        }
        // For example, startsAt 0 and endsAt 2,678,400,000 (31 days in ms) pass, but one
        // millisecond more fails.
        require(startsAt >= 0 && endsAt >= startsAt && endsAt - startsAt <= 31L * 24 * 60 * 60 * 1000) {
            "post period must be 0..31 days"
        }
        require(areas.size <= MAX_AREAS) { "at most $MAX_AREAS areas" }
        country?.let {
            require(it.length == 2 && it.all { c -> c in 'A'..'Z' }) {
                "country must be ISO 3166-1 alpha-2 (upper case)"
            }
        }
        // With an empty area list, such as areas empty and country "DE", the post is national and
        // the country is mandatory.
        require(areas.isNotEmpty() || country != null) { "a post needs areas or a country" }
    }

    /** True when the post goes to the whole country, not named areas. */
    val national: Boolean get() = areas.isEmpty()

    /**
     * An empty area list is passed as null under key 7, and fromCbor reads a missing array back as
     * an empty list.
     */
    fun toCbor(): Cbor.Map = Cbor.map(
        1 to postId.toByteArray().cbor(),
        2 to partnerId.toByteArray().cbor(),
        3 to title?.cbor(),
        4 to text.cbor(),
        5 to startsAt.cbor(),
        6 to endsAt.cbor(),
        7 to areas.takeIf { it.isNotEmpty() }?.let { list -> Cbor.Array(list.map { it.toCbor() }) },
        8 to country?.cbor(),
        9 to link?.cbor(),
    )

    companion object {
        const val MAX_TITLE = 60
        const val MAX_TEXT = 500
        const val MAX_LINK = 200
        const val MAX_AREAS = 16

        internal fun fromCbor(c: Cbor): PartnerPost {
            if (c !is Cbor.Map) malformed("post must be a map")
            val f = Fields(c, "post")
            return try {
                PartnerPost(
                    PostId(f.bytes(1, ID)), PartnerId(f.bytes(2, ID)), f.textOrNull(3, MAX_TITLE),
                    f.text(4, MAX_TEXT), f.uint(5), f.uint(6),
                    f.arrayOrNull(7, MAX_AREAS)?.map { PartnerArea.fromCbor(it) }.orEmpty(),
                    f.textOrNull(8, 2), f.httpsOrNull(9, MAX_LINK),
                )
            } catch (e: IllegalArgumentException) { malformed(e.message ?: "invalid field") }
        }

        // Both id fields must be exactly 16 bytes.
        private val ID = 16..16
    }
}
