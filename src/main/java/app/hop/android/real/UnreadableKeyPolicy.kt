package app.hop.android.real

/**
 * When to give up on a key store that keeps refusing to read the key. Each launch retries with
 * backoff; the sixth failed try (about a minute in) counts the launch as unreadable, and after
 * [GIVE_UP_LAUNCHES] such launches the old key is given up on, so the data starts over.
 */
object UnreadableKeyPolicy {
    const val COUNT_AT_ATTEMPT = 6
    const val GIVE_UP_LAUNCHES = 3

    /**
     * [attempts] failed tries in this launch, [relaunches] unreadable launches stored before it.
     * Returns the launch count to store (null: nothing to store yet) and whether to give up.
     */
    fun afterFailure(attempts: Int, relaunches: Int): Pair<Int?, Boolean> {
        if (attempts < COUNT_AT_ATTEMPT) return null to false
        val count = relaunches + 1
        return count to (count >= GIVE_UP_LAUNCHES)
    }
}
