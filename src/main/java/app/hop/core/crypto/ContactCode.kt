package app.hop.core.crypto

import app.hop.core.model.SenderTrust
import app.hop.core.protocol.ProfileCard
import kotlin.io.encoding.Base64

/**
 * A contact code carries a self-signed package (a [ProfileCard]) rather than hand-typed key material.
 *
 * Two forms carry the same package:
 *   - the code itself, `HOP1:<base64url>`.
 *   - a link, [LINK_BASE]`<code>`, with the code in the fragment.
 *
 *  [parse] accepts either. [looksLikeHop] recognises both, so a clipboard holding a bare code is
 *  caught as readily as one holding the link.
 */
object ContactCode {
    const val PREFIX = "HOP1:"

    /** Separates the profile card segment from an optional invite token segment. */
    const val TOKEN_SEPARATOR = '~'

    /** Host and path of the public website, used to build shareable links. */
    const val LINK_BASE = "https://contacts.example/c#"

    /** Link prefixes the parser recognises, with or without scheme and `www`. */
    private val LINK_HOSTS = listOf(
        "https://www.contacts.example/c",
        "http://www.contacts.example/c",
        "https://contacts.example/c",
        "http://contacts.example/c",
        "www.contacts.example/c",
        "contacts.example/c",
        "hop://c",
    )

    /**
     * Encoding omits '=' padding, and decoding accepts codes with or without it.
     */
    private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    /** The code for [card] — never embeds the partner certificate. */
    fun encode(card: ProfileCard): String =
        PREFIX + b64.encode(card.withPartnerCert(null).encode())

    /**
     * The code for [card] carrying an optional [token].
     *
     * The token rides as a second segment separated by `~`, which the unpadded base64url
     * alphabet never produces, so a token-less code stays the plain single-segment form above.
     */
    fun encode(card: ProfileCard, token: InviteToken?): String {
        val body = encode(card)
        return if (token == null) body else "$body$TOKEN_SEPARATOR${token.encoded()}"
    }

    /**
     * The shareable QR/link string for [card] and an optional [token].
     *
     * The code sits in the fragment, which browsers do not send to the server.
     */
    fun link(card: ProfileCard, token: InviteToken? = null): String = LINK_BASE + encode(card, token)

    enum class Origin { SCANNED_IN_PERSON, PASTED }

    sealed interface Result {
        /**
         * [card] is self-consistent; [inviteToken], when present, is the inviter's token —
         * decoded but **not** verified here. [trust] is set from [parse]'s `origin`.
         */
        data class Ok(
            val card: ProfileCard,
            val trust: SenderTrust = SenderTrust.CONTACT,
            val inviteToken: InviteToken? = null,
        ) : Result
        /** Not a hop invite at all (no `HOP1:` link/code). */
        data object NotHop : Result
        /** Looks like an invite (a `HOP1:` link/code) but can't be decoded. */
        data object Malformed : Result
        /**
         * Decoded but the card's self-signature didn't verify.
         */
        data object BadSignature : Result
    }

    /**
     * Parse an invite string and, if it is one, verify and return it.
     * Accepts both a link and a HOP1:-code.
     *  @param origin how the user got it. [Origin.SCANNED_IN_PERSON] maps to
     *               [SenderTrust.VERIFIED_IN_PERSON], [Origin.PASTED] to [SenderTrust.CONTACT].
     */
    fun parse(text: String, crypto: CryptoProvider, origin: Origin): Result {
        // Normalising first lets dash-mangled or line-wrapped pastes still match. Cutting
        // PREFIX.length characters below also works for a lowercase `hop1:`, since the prefix
        // match ignores case over the same length.
        val code = extractCode(normalize(text)) ?: return Result.NotHop
        // The second '~'-separated segment, if any, is an optional invite token.
        val parts = code.substring(PREFIX.length).split(TOKEN_SEPARATOR)
        // A trailing '~' with nothing after it counts as no token, but a token that fails to parse
        // rejects the whole code. Segments after the second are ignored.
        val inviteToken = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
            ?.let { InviteToken.parse(it) ?: return Result.Malformed }
        // Any base64 or card decoding failure becomes Malformed instead of escaping as an
        // exception.
        val card = runCatching { ProfileCard.decode(b64.decode(parts[0])) }.getOrNull()
            ?: return Result.Malformed
        // Also reject an invalid public key
        if (!X25519Keys.isValidPublicKey(card.agreementKey)) return Result.Malformed
        // This runs after the key check, so a card with an invalid agreement key reports Malformed
        // even if its signature would also fail.
        if (!crypto.verifyProfile(card)) return Result.BadSignature
        // Only an in-person scan raises trust; every other origin yields CONTACT.
        val trust = if (origin == Origin.SCANNED_IN_PERSON) SenderTrust.VERIFIED_IN_PERSON else SenderTrust.CONTACT
        return Result.Ok(card, trust, inviteToken)
    }

    /** Parses with [Origin.PASTED], i.e. [SenderTrust.CONTACT] trust. */
    fun parse(text: String, crypto: CryptoProvider): Result = parse(text, crypto, Origin.PASTED)

    /**
     * Whether [text] is a hop invite in either form — a cheap check that does not decode or verify.
     */
    fun looksLikeHop(text: String): Boolean = extractCode(normalize(text)) != null

    /**
     * Pull a `HOP1:` code out of either input form, or null.
     * - a bare code (`HOP1:…`)
     * - a website link, matched on host and path prefix. The fragment after `#` is extracted (a leading `?`
     *   is tolerated) and percent-decoded.
     */
    internal fun extractCode(text: String): String? {
        // A bare code is returned whole, so anything after it stays part of the code.
        if (text.startsWith(PREFIX, ignoreCase = true)) return text
        // A prefix match alone would also accept `contacts.example/cx`; the check below rejects
        // that because 'x' is not '#' or '?'.
        val scheme = LINK_HOSTS.firstOrNull { text.startsWith(it, ignoreCase = true) } ?: return null
        var rest = text.substring(scheme.length)
        // Tolerate the odd slash/query between host and fragment, but nothing else before '#'.
        if (rest.startsWith("/")) rest = rest.substring(1)
        // With nothing after the host, rest is empty and the missing '#' below returns null.
        if (rest.isNotEmpty() && rest[0] != '#' && rest[0] != '?') return null
        // The code is the fragment.
        val hash = rest.indexOf('#')
        if (hash < 0) return null
        val fragment = rest.substring(hash + 1)
        val code = percentDecode(fragment)
        // A link whose decoded fragment is not itself a HOP1: code is not a hop invite.
        return code.takeIf { it.startsWith(PREFIX, ignoreCase = true) }
    }

    /** Decode `%XX` escapes (UTF-8); malformed escapes pass through literally. */
    private fun percentDecode(s: String): String {
        // No escapes to decode, so the string is returned unchanged.
        if ('%' !in s) return s
        val bytes = ArrayList<Byte>(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // Both hex digits must be present, so a trailing `%4` or a `%zz` is kept literally.
            val decoded = if (c == '%' && i + 2 < s.length && isHex(s[i + 1]) && isHex(s[i + 2])) {
                s.substring(i + 1, i + 3).toInt(16)
            } else null
            if (decoded != null) {
                // Bytes are collected before decoding so a multi-byte escape such as `%C3%A9`
                // becomes one character. For example, `%3A` gives ':'.
                bytes.add(decoded.toByte())
                i += 3
            } else {
                c.toString().encodeToByteArray().forEach(bytes::add)
                i++
            }
        }
        // Invalid UTF-8 sequences become replacement characters here instead of throwing.
        return bytes.toByteArray().decodeToString()
    }

    private fun isHex(c: Char) = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

    /**
     * Tolerate what messaging apps do to a pasted string.
     * - some chat apps (WhatsApp e.g.) turn `--` into an em dash and `-` into other dashes; map those back.
     * - some apps wrap a long URL when rendering or copying; strip all whitespace.
     * Zero-width spaces and byte order marks are stripped too.
     */
    internal fun normalize(text: String): String = text
        .replace("\u2014", "--") // em dash -> --
        .replace("\u2013", "-")  // en dash -> -
        .replace("\u2212", "-")  // minus   -> -
        .filterNot { it.isWhitespace() || it == '\u200B' || it == '\uFEFF' }
}
