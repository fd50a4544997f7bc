package app.hop.core.voice

/**
 * Who may speak, as the host tracks it: the moderator (participant 0) plus at
 * most [maxExtra] granted speakers.
 */
class SpeakerSet(val maxExtra: Int = 3) {
    private val extra = LinkedHashSet<Int>()
    val speakers: Set<Int> get() = setOf(0) + extra

    /** Grant a speaker; false when the set is full. */
    fun grant(index: Int): Boolean {
        // The moderator and repeat grants succeed without using a slot.
        if (index == 0 || index in extra) return true
        if (extra.size >= maxExtra) return false
        extra.add(index)
        return true
    }

    /**
     * Index 0 is never in extra, so revoking the moderator returns false.
     */
    fun revoke(index: Int): Boolean = extra.remove(index)

    fun mayTalk(index: Int): Boolean = index == 0 || index in extra
}
