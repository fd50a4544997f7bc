package app.hop.android.model

import app.hop.core.model.SenderTrust

/**
 * Active (not cancelled) SOS alarms: the public ones that are shown, and the count of the
 * private ones.
 */
internal class LockedAlarms(all: List<SosItem>) {
    /**
     * Cancelled alarms are dropped before the private filter, so neither list holds cancelled
     * ones.
     */
    val publicAlarms: List<SosItem> = all
        .filter { !it.cancelled }
        .filter { !it.`private` }
    /**
     * For example, 5 active alarms with 2 public ones gives 3 private.
     */
    val privateCount: Int = all.count { !it.cancelled } - publicAlarms.size

    /**
     * This always equals the number of non-cancelled alarms.
     */
    val count: Int get() = publicAlarms.size + privateCount
    val isEmpty: Boolean get() = count == 0

    companion object {
        /**
         * What an alarm shows as its author: always the stranger form, with the claimed
         * name and the author's fingerprint.
         */
        fun shownAuthor(a: SosItem): Author = Author.of(
            trust = SenderTrust.STRANGER,
            contactName = null,
            claimed = a.claimed,
            fingerprint = a.author.fingerprint,
        )
    }
}
