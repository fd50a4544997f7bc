package app.hop.android.verify

import app.hop.core.crypto.ContactCode

/**
 * Recognises and filters incoming contact links. Pure, so the strict admission rules are
 * tested without Android.
 */
object ContactLink {
    private val STARTS = listOf("https://contacts.example/c", "https://www.contacts.example/c", "hop://c")
    const val MAX_LENGTH = 2048
    const val ACTION_VIEW = "android.intent.action.VIEW"

    /** The card to open, or null. */
    fun fromIntent(action: String?, data: String?): String? {
        if (action != ACTION_VIEW || data.isNullOrEmpty()) return null
        // Length is checked before the per-character scan, which bounds that work to 2048
        // characters.
        if (data.length > MAX_LENGTH) return null
        // Control characters and embedded whitespace are rejected outright.
        if (data.any { it.isWhitespace() || it.isISOControl() }) return null
        // The prefix match ignores case, so an upper-case scheme or host is still admitted.
        if (!STARTS.any { data.startsWith(it, ignoreCase = true) }) return null
        return if (ContactCode.looksLikeHop(data)) data else null
    }
}
