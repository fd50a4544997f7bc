package app.hop.android.model

import app.hop.android.i18n.tr

data class MessageTimer(val kind: Kind, val seconds: Long) {
    enum class Kind { TEMPORARY, DISAPPEARING }

    val label: String
        get() = when (kind) {
            Kind.TEMPORARY -> tr("Tymczasowa · {0}", durationLabel(seconds))
            Kind.DISAPPEARING -> tr("Znika {0} po odczytaniu", durationLabel(seconds))
        }

    companion object {
        val OPTIONS = listOf(
            MessageTimer(Kind.TEMPORARY, 3_600),
            MessageTimer(Kind.TEMPORARY, 86_400),
            MessageTimer(Kind.DISAPPEARING, 30),
            MessageTimer(Kind.DISAPPEARING, 300),
        )

        /**
         * The wall-clock second a disappear-after-reading message is deleted. Honours an existing
         * `deleteAtSec`; otherwise, for a message carrying a timer, starts the timer from the read.
         */
        fun deleteAfterRead(disappearAfterReadSec: Int?, deleteAtSec: Long?, readAtSec: Long): Long? = when {
            // A stored deadline always wins, so readAtSec never moves a countdown that has already
            // started.
            deleteAtSec != null -> deleteAtSec
            // For example, a read at 1,000 with a 30 s timer gives deletion at 1,030.
            disappearAfterReadSec != null -> readAtSec + disappearAfterReadSec
            else -> null
        }
    }
}
