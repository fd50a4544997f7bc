package app.hop.android.partner

import java.util.Base64

/**
 * The choices a partner installation keeps: hidden posts, hidden partners
 * and blocked entries, each keyed by id with a display name.
 *
 * Bounded per kind: past the bound the oldest choices drop rather than
 * grow the stored list forever.
 */
data class PartnerChoices(
    val blocked: Map<String, String> = emptyMap(),
    val hiddenPosts: Map<String, String> = emptyMap(),
    val hiddenPartners: Map<String, String> = emptyMap(),
) {
    /** Tab-separated lines: kind TAB id TAB base64(name). Empty names are
     *  allowed. */
    fun encode(): String = buildString {
        appendSection("b", blocked)
        appendSection("p", hiddenPosts)
        appendSection("h", hiddenPartners)
    }

    private fun StringBuilder.appendSection(tag: String, map: Map<String, String>) {
        for ((id, name) in map) {
            // Base64 holds no tab or newline, so any name keeps the line format intact.
            val b64 = Base64.getEncoder().encodeToString(name.toByteArray(Charsets.UTF_8))
            append(tag).append('\t').append(id).append('\t').append(b64).append('\n')
        }
    }

    companion object {
        const val MAX_EACH = 500

        private val ID = Regex("[0-9a-f]{32}")

        fun decode(text: String?): PartnerChoices {
            val b = LinkedHashMap<String, String>()
            val p = LinkedHashMap<String, String>()
            val h = LinkedHashMap<String, String>()
            for (line in (text ?: "").lines()) {
                val f = line.split('\t')
                // Lines without exactly three fields or a 32-char lowercase hex id are skipped,
                // including the empty line after the last newline.
                if (f.size != 3 || !ID.matches(f[1])) continue
                // Bad base64 keeps the choice with an empty name.
                val name = runCatching {
                    String(Base64.getDecoder().decode(f[2]), Charsets.UTF_8)
                }.getOrDefault("")
                // A repeated id keeps its first position but takes the later name.
                when (f[0]) {
                    "b" -> b[f[1]] = name
                    "p" -> p[f[1]] = name
                    "h" -> h[f[1]] = name
                    else -> {}
                }
            }
            // Bounding happens only on decode.
            return PartnerChoices(b.bounded(), p.bounded(), h.bounded())
        }

        // Encoded order is insertion order, so keeping the tail keeps the
        // most recent choices.
        private fun Map<String, String>.bounded(): Map<String, String> =
            entries.toList().takeLast(MAX_EACH).associate { it.key to it.value }
    }
}
