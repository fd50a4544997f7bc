/*
 * Combines a visible partner post with an already built PartnerUi into one UI row, converting the
 * post id with hex() and copying times, text, link and country. The local flag comes from the
 * visibility wrapper, not from the post.
 */
package app.hop.android.partner

import app.hop.core.partner.VisiblePartnerPost

data class SponsoredPostUi(
    val postId: String,
    val partner: PartnerUi,
    val title: String?,
    val text: String,
    val startsAtMs: Long,
    val endsAtMs: Long,
    val link: String?,
    val local: Boolean,
    val country: String?,
) {
    companion object {
        fun of(v: VisiblePartnerPost, partner: PartnerUi): SponsoredPostUi = SponsoredPostUi(
            postId = v.post.postId.hex(),
            partner = partner,
            title = v.post.title,
            text = v.post.text,
            startsAtMs = v.post.startsAt,
            endsAtMs = v.post.endsAt,
            link = v.post.link,
            local = v.local,
            country = v.post.country,
        )
    }
}
