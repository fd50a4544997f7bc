package app.hop.android.ui.components

/**
 * First-entrance registry for flourishes that should fire once.
 *
 * [first] answers true only the first time a given key is asked for the
 * whole process lifetime. Keys are strings the caller scopes itself.
 */
object Entrances {
    /**
     * Never cleared, so it grows by one per distinct key for the process lifetime.
     */
    private val seen = mutableSetOf<String>()

    /** True exactly once per [key] per process. Thread-safe. */
    fun first(key: String): Boolean = synchronized(seen) { seen.add(key) }
}
