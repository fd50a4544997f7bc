package app.hop.android.share

import java.util.Locale

/**
 * The HTTP `Accept-Language` negotiation the share page does when it picks a language — pure, so it is
 * testable on the JVM. Curated [supported] tags only: `en-AU` negotiates down to `en`.
 */
object AcceptLanguage {

    /**
     * The best tag the client accepts: the highest `q`, earliest-listed on a tie. Each entry's primary
     * subtag is matched against [supported] (so a `zh-CN` request lands on `zh`). No usable header (absent,
     * blank, `q=0` on everything, or nothing supported) returns [fallback], so the page always renders SOMETHING.
     */
    fun pick(header: String?, supported: List<String>, fallback: String): String {
        if (header.isNullOrBlank()) return fallback
        var bestLang: String? = null
        // Since every kept entry has q above 0, the first supported entry always becomes the
        // initial best.
        var bestQ = 0.0
        var bestPos = Int.MAX_VALUE
        header.split(',').forEachIndexed { i, raw ->
            val parts = raw.trim().split(';')
            val lang = parts[0].trim().lowercase(Locale.ROOT)
            if (lang.isEmpty() || lang == "*") return@forEachIndexed
            // A missing or unparseable q counts as 1.0, e.g. "fr;q=abc" ranks like plain "fr".
            val q = parts.drop(1).map { it.trim() }.firstOrNull { it.startsWith("q=") }
                ?.removePrefix("q=")?.toDoubleOrNull() ?: 1.0
            // Also drops q=0, negative values and NaN, which fail this comparison.
            if (!(q > 0.0)) return@forEachIndexed
            // "zh-CN;q=0.8" becomes tag "zh" at 0.8.
            val tag = lang.substringBefore('-')
            if (tag !in supported) return@forEachIndexed
            // Strictly higher q wins; on a tie the earlier-listed entry wins.
            if (q > bestQ || (q == bestQ && i < bestPos)) {
                bestLang = tag
                bestQ = q
                bestPos = i
            }
        }
        return bestLang ?: fallback
    }
}
