/*
 * Selects at most max sponsored posts in input order, dropping hidden posts, hidden or blocked
 * partners, partners with blank legal names, and repeated post ids.
 */
package app.hop.android.partner

object SponsoredPick {
    const val MAX = 3

    fun pick(posts: List<SponsoredPostUi>, choices: PartnerChoices,
             max: Int = MAX): List<SponsoredPostUi> =
        posts.asSequence()
            .filter { it.postId !in choices.hiddenPosts }
            .filter { it.partner.partnerId !in choices.hiddenPartners }
            .filter { it.partner.partnerId !in choices.blocked }
            .filter { it.partner.legalName.isNotBlank() }
            .distinctBy { it.postId }
            .take(max)
            .toList()
}
