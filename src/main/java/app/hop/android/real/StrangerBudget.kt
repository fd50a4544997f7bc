package app.hop.android.real

/**
 * Hard limits on what a stranger may put on our disk.
 */
object StrangerBudget {
    /** Stranger conversations kept; older ones are evicted. */
    const val CONVERSATIONS = 50
    /** Inbound messages kept per stranger. */
    const val MESSAGES_PER_STRANGER = 50
    /** Photos kept per stranger. */
    const val PHOTOS_PER_STRANGER = 5

    /** What to do with one incoming message. [KEEP_WITHOUT_PHOTO] keeps the text and drops the photo. */
    enum class Verdict { KEEP, KEEP_WITHOUT_PHOTO, DROP }

    /**
     * What happens to an incoming message from a stranger: dropped once [MESSAGES_PER_STRANGER]
     * are stored; a photo past [PHOTOS_PER_STRANGER] is stripped if there is text, otherwise the
     * message is dropped.
     */
    fun verdict(
        storedIncoming: Int,
        storedPhotos: Int,
        hasPhoto: Boolean,
        hasText: Boolean,
    ): Verdict = when {
        // The message cap comes first, so a stranger at 50 stored messages loses even text-only
        // messages.
        storedIncoming >= MESSAGES_PER_STRANGER -> Verdict.DROP
        hasPhoto && storedPhotos >= PHOTOS_PER_STRANGER ->
            // Drop rather than strip when there is no text left to keep.
            if (hasText) Verdict.KEEP_WITHOUT_PHOTO else Verdict.DROP
        else -> Verdict.KEEP
    }

    /** The stranger conversations to evict so that another one fits within [max], oldest
     *  (by the map's timestamp) first. Empty while within it. */
    fun evict(conversations: Map<String, Long>, max: Int = CONVERSATIONS): List<String> {
        // One slot is left for the incoming conversation. With max 50, 50 stored gives over = 1
        // and evicts the oldest; 49 stored evicts nothing.
        val over = conversations.size - (max - 1)
        if (over <= 0) return emptyList()
        return conversations.entries.sortedBy { it.value }.take(over).map { it.key }
    }
}
