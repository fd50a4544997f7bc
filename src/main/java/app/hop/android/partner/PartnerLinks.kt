package app.hop.android.partner

import java.net.IDN
import java.net.URI
import java.util.Locale

/**
 * Decides how a partner's external links are shown to the user. Pure — no android types — so the
 * input cases can be tested without a device.
 *
 * **Nothing here is enforced.** An `https://` link can point at anything, a look-alike included. So the
 * domain is always shown, and a host that does not read as what it is gets flagged.
 */
object PartnerLinks {

    /** The domain to show, the link to open, and whether the host is worth the user's eye. */
    data class Shown(val domain: String, val url: String, val unusual: Boolean)

    fun show(link: String?): Shown? {
        if (link == null) return null
        /**
         * A link that java.net.URI rejects, after trimming, is not shown at all.
         */
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
        if (!"https".equals(uri.scheme, ignoreCase = true)) return null

        // `uri.host` is `null` for an authority it cannot parse: an underscore, a bad `%xx`, or a
        // non-ASCII host a permissive parser accepted whole. A failed parse does not mean a host
        // cannot be read from what came in.
        val host = uri.host
            ?: uri.rawAuthority?.substringAfterLast('@')?.substringBefore(':')
            ?: return null
        if (host.isBlank()) return null

        /**
         * IDN.toASCII throws on a label it cannot convert; that host is dropped rather than shown
         * unconverted.
         */
        val punycode = runCatching { IDN.toASCII(host, IDN.ALLOW_UNASSIGNED) }
            .getOrNull()?.lowercase(Locale.ROOT) ?: return null
        /**
         * True only when the host was already plain ASCII, whatever its case.
         */
        val asDecoded = punycode == host.lowercase(Locale.ROOT)

        // A host that changes when converted to ASCII, or that already carries a punycode label,
        // is not what it reads as.
        val unusual = !asDecoded || punycode.split('.').any { it.startsWith("xn--") }

        /**
         * The link opened carries the ASCII host, so it goes where the shown domain says.
         */
        val url = if (asDecoded) link.trim() else link.trim().replaceFirst(host, punycode)
        return Shown(domain = punycode.removePrefix("www."), url = url, unusual = unusual)
    }
}
