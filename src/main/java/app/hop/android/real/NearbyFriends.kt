package app.hop.android.real

import java.time.Instant
import java.time.ZoneId

/**
 * Decides which reachable contacts to report as nearby: a contact is reported
 * once they come back into direct reach after at least [ABSENT_MS] out of it,
 * with a per-contact [COOLDOWN_MS] and at most [DAILY_CAP] reports per
 * calendar day.
 *
 * Absence is counted from the later of the last sighting and the start of the
 * current uninterrupted run of observations, so a contact seen right after
 * watching starts (or resumes after a gap) is not reported.
 */
class NearbyFriends(
    startedAtMs: Long,
    /** The day boundary matters: "today" is this phone's calendar day. */
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** One reachable node, by user key, with where its signal came through. */
    data class Reach(val key: String, val viaInternet: Boolean, val hiddenFromUs: Boolean, val contact: Boolean, val wanted: Boolean)

    /** Key → when we last saw them. */
    private val lastSeen = HashMap<String, Long>()

    /** Key → when we last reported them, to bound the repeats separately. */
    private val lastNotified = HashMap<String, Long>()

    private var day = Long.MIN_VALUE
    private var reportsToday = 0

    /** Start of the current uninterrupted run of observations. */
    private var watchingSince = startedAtMs
    private var lastObservation: Long? = null

    val sentToday: Int get() = reportsToday

    /**
     * Returns the keys to report from this observation, at most DAILY_CAP minus sentToday of them.
     */
    fun observe(nowMs: Long, nodes: Collection<Reach>, enabled: Boolean, openChat: String?): List<String> {
        val previousObservation = lastObservation
        lastObservation = nowMs
        // The calendar day in [zone] resets the daily count.
        val nowDay = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().toEpochDay()
        // The day starts at Long.MIN_VALUE, so the first call always sets the day and zeroes the
        // count.
        if (nowDay != day) { day = nowDay; reportsToday = 0 }
        if (previousObservation == null ||
            nowMs - previousObservation > OBSERVATION_GAP_MS ||
            nowMs < previousObservation
        ) {
            // A gap in observations (or a clock going back) restarts the watch.
            watchingSince = nowMs
        }

        val out = ArrayList<String>()
        for (node in nodes) {
            // Internet or hidden signals do not count as a sighting, so the contact still counts
            // as absent.
            if (node.viaInternet || node.hiddenFromUs) continue
            if (!node.contact) continue

            val key = node.key
            val previous = lastSeen[key]
            // Record this sighting before deciding on a report.
            lastSeen[key] = nowMs
            // maxOf keeps the subtraction clear of Long.MIN_VALUE. For example, a contact last
            // seen at 10:00 while watching since 09:00 and seen again at 10:40 counts as absent
            // for 40 min, which is enough.
            val absentSince = maxOf(previous ?: Long.MIN_VALUE, watchingSince)
            if (nowMs - absentSince < ABSENT_MS) continue
            if (!enabled || !node.wanted) continue
            if (key == openChat) continue

            val done = lastNotified[key]
            if (done != null && nowMs - done < COOLDOWN_MS) continue
            // The cap is checked after the cooldown, so one report uses up both the contact's slot
            // and a daily slot.
            if (reportsToday >= DAILY_CAP) continue

            lastNotified[key] = nowMs
            reportsToday++; out.add(key)
        }

        // Drop entries older than FORGET_MS so memory stays bounded.
        lastSeen.entries.removeAll { nowMs - it.value > FORGET_MS }
        lastNotified.entries.removeAll { nowMs - it.value > FORGET_MS }

        return out
    }

    /** Removing a friend forgets why we knew them. */
    fun forget(key: String) { lastSeen.remove(key); lastNotified.remove(key) }

    companion object {
        /** How long a contact must be out of reach before a return is reported. */
        const val ABSENT_MS = 30 * 60 * 1000L

        /** Minimum time between reports about the same contact. */
        const val COOLDOWN_MS = 2 * 60 * 60 * 1000L

        /** Maximum number of reports per calendar day. */
        const val DAILY_CAP = 5

        /** How long sighting and report times are remembered. */
        private const val FORGET_MS = 24 * 60 * 60 * 1000L

        /** A longer gap between observations restarts the watch. */
        const val OBSERVATION_GAP_MS = 2 * 60 * 1000L
    }
}
