package app.hop.core.voice

/**
 * Who holds the talk floor: a grant with a talk-burst timer.
 *
 * Time is an explicit parameter, never wall-clock read inside, so the
 * logic is tested deterministically.
 */
class FloorControl(val maxTalkMs: Long = 60_000) {
    /** The member currently holding the floor, if any. */
    var holder: Int? = null
        private set

    private var until = 0L

    /** What the caller learns from a request. */
    sealed interface Decision {
        class Granted(val index: Int, val untilMs: Long) : Decision
        class Denied(val reason: Int) : Decision
    }

    /** A member asks for the floor. */
    fun request(index: Int, now: Long): Decision {
        // Expiring first lets a new request win over a holder whose burst cap has already passed.
        expire(now)
        val current = holder
        if (current != null && current != index) return Decision.Denied(0)
        // A repeat request keeps the old deadline; only grant extends it.
        if (current == index) return Decision.Granted(index, until) // already holds it
        holder = index
        until = now + maxTalkMs
        return Decision.Granted(index, until)
    }

    /**
     * Takes (or retakes) the floor for [index]. Revoking a different
     * holder returns its index so the caller can tell that member it lost
     * the floor.
     */
    fun grant(index: Int, now: Long): Int? {
        // Grant overrides any holder, expired or not; null when nobody, or the same member, held
        // it.
        val revoked = holder?.takeIf { it != index }
        holder = index
        until = now + maxTalkMs
        return revoked
    }

    /** A member stops talking (or leaves). True if this changed who holds it. */
    fun release(index: Int): Boolean {
        if (holder != index) return false
        holder = null
        return true
    }

    /** The talk-burst cap: on expiry the floor frees itself. */
    fun expire(now: Long): Int? {
        val current = holder ?: return null
        // The deadline is exclusive: granted at 1_000 with the default cap, the floor frees at
        // 61_000, matching mayTalk's now < until.
        if (now < until) return null
        holder = null
        return current
    }

    /** May this member talk now? */
    fun mayTalk(index: Int, now: Long): Boolean = holder == index && now < until
}
