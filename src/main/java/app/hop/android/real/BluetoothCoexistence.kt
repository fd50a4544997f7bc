package app.hop.android.real

/**
 * Bluetooth coexistence probe:
 *  1. connected A2DP / HFP / LE-Audio devices and car mode,
 *  2. changes of the local Bluetooth adapter name.
 */
object BluetoothCoexistence {

    /** What is connected over Bluetooth now, and whether car mode is on. */
    data class Audio(
        val a2dp: Boolean = false,     // headphones / car speakers
        val headset: Boolean = false,  // HFP
        val leAudio: Boolean = false,  // LE Audio
        val carMode: Boolean = false,  // car mode
    ) {
        /**
         * True when any single one of the four flags is set.
         */
        val active: Boolean get() = a2dp || headset || leAudio || carMode

        /** The line of the diagnostics — "none" if nothing is connected. */
        fun describe(): String = listOfNotNull(
            "a2dp".takeIf { a2dp },
            "hfp".takeIf { headset },
            "le-audio".takeIf { leAudio },
            "car-mode".takeIf { carMode },
        ).let {
            if (it.isEmpty()) "bt audio/car: none"
            else "bt audio/car: ${it.joinToString("+")} → radios step back (scan windows 15s/105s, low power, cap 2)"
        }
    }

    /** Tracks changes of the local Bluetooth adapter name. */
    class NameWatch {
        var atStart: String? = null
            private set
        private var readable = false
        var current: String? = null
            private set
        var changes: Int = 0
            private set
        var lastOther: String? = null
            private set

        /** Null when the name cannot be read; the line then says so. */
        fun observe(name: String?) {
            // An unreadable read is ignored entirely. It neither resets the recorded names nor
            // counts as a change.
            if (name == null) return
            readable = true
            if (atStart == null) {
                atStart = name
                current = name
            } else if (name != current) {
                // Every transition to a different name counts, so "A" → "B" → "A" gives 2 changes.
                changes++
                current = name
                // A return to the starting name still counts but keeps lastOther, so the line can
                // show which name was seen in between.
                if (name != atStart) lastOther = name
            }
        }

        fun line(): String {
            val start = atStart
                ?: return if (readable) "adapter name: ?" else "adapter name: not readable (Bluetooth off or no permission)"
            val now = current ?: start
            if (changes == 0) return "adapter name: unchanged since HOP started (\"$start\")"
            // Changes above zero with the current name equal to the start mean the name went away
            // and came back.
            return if (now == start) {
                "adapter name: CHANGED $changes× and back (other: \"$lastOther\"${if (looksEncoded(lastOther)) ", looks like a Nearby endpoint" else ""}) · now \"$start\""
            } else {
                "adapter name: CHANGED $changes× \"$start\" → \"$now\"${if (looksEncoded(now)) " (looks like a Nearby endpoint)" else ""}"
            }
        }

        /**
         * isLetterOrDigit also accepts non-ASCII letters and digits. "abc_DEF-12" (10 characters)
         * matches; "abc DEF-12" does not.
         */
        companion object {
            /** Heuristic: at least 10 characters, no spaces, only Base64 / Base64url characters. */
            fun looksEncoded(name: String?): Boolean =
                name != null && name.length >= 10 && name.none { it == ' ' } &&
                    name.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '=' || it == '+' || it == '/' }
        }
    }
}
