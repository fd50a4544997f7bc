package app.hop.core.model

/**
 * Display-safe profile text normalization.
 *
 * Display names are presentation fields, never identities.
 */
object ProfileText {
    /**
     * Bidi embedding, override, isolate and mark characters can reorder how nearby text is drawn,
     * so fullName turns them into separators.
     */
    private val BIDI_CONTROLS = setOf(
        '\u202a', '\u202b', '\u202c', '\u202d', '\u202e',
        '\u2066', '\u2067', '\u2068', '\u2069',
        '\u200e', '\u200f',
    )

    fun clamp(raw: String, maxUnits: Int): String {
        val trimmed = raw.trim()
        if (trimmed.length <= maxUnits) return trimmed
        var end = maxUnits
        // Drops a trailing high surrogate so the cut never splits a pair. Example: maxUnits 3 on
        // "ab😀" (4 UTF-16 units) ends at 2 and gives "ab", not a lone surrogate.
        if (end > 0 && trimmed[end - 1].isHighSurrogate()) end--
        return trimmed.substring(0, end).trimEnd()
    }

    /**
     * Returns null when nothing but whitespace remains after clamping.
     */
    fun displayName(raw: String): String? = clamp(raw, PublicProfile.MAX_DISPLAY_NAME).takeIf { it.isNotBlank() }

    fun status(raw: String?): String? = raw?.let { clamp(it, PublicProfile.MAX_STATUS) }?.takeIf { it.isNotBlank() }

    /**
     * Flattens a full name to a single line: each run of whitespace, control
     * and bidi control characters becomes one space, then the result is
     * clamped to [PublicProfile.MAX_FULL_NAME].
     */
    fun fullName(raw: String?): String? {
        if (raw == null) return null
        val flattened = buildString(raw.length) {
            var lastWasSeparator = false
            for (c in raw) {
                // A run of separators of any mix becomes one space, and trim inside clamp removes
                // it at the ends.
                if (c.isWhitespace() || c.isISOControl() || c in BIDI_CONTROLS) {
                    if (!lastWasSeparator) append(' ')
                    lastWasSeparator = true
                } else {
                    append(c)
                    lastWasSeparator = false
                }
            }
        }
        return clamp(flattened, PublicProfile.MAX_FULL_NAME).takeIf { it.isNotBlank() }
    }
}
