package app.hop.android.verify

import app.hop.core.model.ProfileText

/**
 * How a contact's names are SHOWN (pure, unit-tested).
 *
 *   - Nickname and full name are only used when [shown]'s `verified` is set.
 *   - A nickname shows as the primary, with the full name (or else the card name) small
 *     when it differs.
 *   - Without one, the full name shows as the primary, with the card name small when it differs.
 *   - Without either: the card name.
 */
object ContactNames {
    data class Shown(val primary: String, val secondary: String?)

    fun shown(cardName: String, nickname: String?, fullName: String?, verified: Boolean): Shown {
        /**
         * A blank or unverified nickname counts as absent, and the same holds for the full name.
         */
        val nick = nickname?.takeIf { verified && it.isNotBlank() }
        val full = fullName?.takeIf { verified && it.isNotBlank() }
        return when {
            // For nickname "Sam", no full name and card name "Sam", this gives Shown("Sam", null).
            nick != null -> Shown(nick, (full ?: cardName).takeIf { it != nick })
            full != null -> Shown(full, cardName.takeIf { it != full })
            else -> Shown(cardName, null)
        }
    }

    const val MAX_NICKNAME = 40

    /** Bidi controls: marks, embeddings, overrides and isolates. */
    private val BIDI = setOf('\u200E', '\u200F', '\u061C', '\u202A', '\u202B', '\u202C', '\u202D', '\u202E', '\u2066', '\u2067', '\u2068', '\u2069')

    /**
     * A nickname as it is stored and shown: every run of whitespace, control and Bidi
     * characters becomes one space, then the result is clamped to [MAX_NICKNAME].
     * Null when nothing but blanks remains.
     */
    fun cleanNickname(raw: String?): String? {
        if (raw == null) return null
        val builder = StringBuilder(raw.length)
        var inGap = false
        for (c in raw) {
            if (!c.isWhitespace() && !Character.isISOControl(c) && c !in BIDI) {
                builder.append(c)
                inGap = false
            } else {
                if (!inGap) builder.append(' ')
                inGap = true
            }
        }
        // Clamping after collapsing keeps a run of spaces or controls from using up the
        // 40-character limit.
        val clamped = ProfileText.clamp(builder.toString(), MAX_NICKNAME)
        // Input of only blanks, controls or Bidi marks collapses to " " and yields null.
        return clamped.takeIf { it.isNotBlank() }
    }
}
