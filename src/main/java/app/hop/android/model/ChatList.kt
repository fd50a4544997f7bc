package app.hop.android.model

import app.hop.core.model.StrangerPolicy

/**
 * Pure inbox-partitioning logic.
 *
 * The Messages tab is three sections, in priority order:
 *   1. conversations — anyone with a chat summary that isn't a pending request.
 *   2. verified — verified, non-blocked contacts shown to start a chat.
 *   3. nearby — discoverable first-contact candidates, ranked and capped.
 */
object ChatList {

    /**
     * The three lists never share a contact key. moreNearby is the number of nearby rows left out
     * by NEARBY_MAX.
     */
    data class Sections(
        val conversations: List<ChatSummary>,
        val verified: List<ContactUi>,
        val nearby: List<ContactUi>,
        val moreNearby: Int,
    )

    /** Max un-messaged "nearby" rows shown in the compact section. */
    const val NEARBY_MAX = 8

    /**
     * @param chats     one [ChatSummary] per DM partner.
     * @param requests  pending request cards; their contacts are kept out of
     *                  every section.
     * @param contacts  the full contact list.
     * @param ring      the full ring, used only for its discovery/state.
     * @param strangers gates whether the nearby section is filled at all.
     */
    fun of(
        chats: List<ChatSummary>,
        requests: List<ChatSummary>,
        contacts: List<ContactUi>,
        ring: List<RingNode>,
        strangers: StrangerPolicy,
    ): Sections {
        val requestKeys = requests.mapTo(HashSet()) { it.contact.key }

        // Drop requests, dedupe by contact key, then order newest-first with a
        // deterministic tie-break.
        val conversations = chats
            .filterNot { it.contact.key in requestKeys }
            .distinctBy { it.contact.key }
            .sortedWith(
                compareByDescending<ChatSummary> { it.last.atSec }
                    .thenBy { it.contact.key },
            )

        // Request keys are added here so a pending requester stays out of verified and nearby too,
        // even with no chat summary.
        val chattedKeys = conversations.mapTo(HashSet()) { it.contact.key } + requestKeys

        // Everything not already a conversation or a request.
        val others = contacts
            .distinctBy { it.key }
            .filterNot { it.key in chattedKeys }

        // Verified contacts get their own top band. Hidden when blocked.
        val verified = others
            .filter { it.verified && !it.blocked }
            // Known routes or online first, then a stable alphabetical order.
            .sortedWith(
                compareBy(
                    { !it.online && it.hops == null },
                    { it.name.lowercase() },
                    { it.key },
                ),
            )
        // Keeps nearby disjoint from verified, so no key appears in two sections.
        val verifiedKeys = verified.mapTo(HashSet()) { it.key }

        // BLOCK only empties the nearby section. Conversations and verified are already final, and
        // the ring is never read.
        if (strangers == StrangerPolicy.BLOCK) {
            return Sections(conversations, verified, emptyList(), moreNearby = 0)
        }

        // Ring members that are not reached via the internet, not online, not
        // relays and not hidden, keyed by their key.
        val discovered = ring.filter { n ->
            !n.viaInternet && !n.online && !n.relay && !n.hidden
        }.associateBy { it.key }

        // Rows with unknown hops or absent from the discovered ring are dropped. Rows with hops of
        // 1 or less sort first.
        val nearby = others
            .filterNot { it.key in verifiedKeys }
            // Avoid repeating a higher-priority identity; paired, verified,
            // blocked and partner-linked rows never belong here.
            .filterNot { it.isContact || it.verified || it.blocked || it.partner != null }
            .filter { c ->
                c.claimsName && c.hops != null && c.key in discovered
            }
            // Direct first, then alphabetical, stable tiebreak by key.
            .sortedWith(
                compareBy({ (it.hops ?: 99) > 1 }, { it.name.lowercase() }, { it.key }),
            )

        // moreNearby counts rows cut by the cap and is never negative. For example, 11 nearby rows
        // give 8 shown and moreNearby 3, while 5 rows give 5 shown and 0.
        return Sections(
            conversations = conversations,
            verified = verified,
            nearby = nearby.take(NEARBY_MAX),
            moreNearby = (nearby.size - NEARBY_MAX).coerceAtLeast(0),
        )
    }
}
