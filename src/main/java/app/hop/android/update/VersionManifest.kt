/*
 * Checks a signed version-manifest envelope and turns its payload into a SignedManifest. verify
 * runs its steps in a fixed order: size cap, envelope JSON, format tag, key lookup by id, base64
 * decoding, the signature check over signedBytes, and only then payload parsing, the app, URL,
 * expiry and rollback checks. The first step that fails decides which ManifestCheck is returned.
 * Signature checking is passed in as a function, so the code needs no platform crypto. parse and
 * obj turn any JSONException into null.
 */
package app.hop.android.update

import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Weryfikacja i parser sygnowanego manifestu wersji.
 *
 * Format envelope:
 *   { "format":"HOP-UPDATE-v1", "key":"<id klucza>", "sig":"<b64>",
 *     "payload":"<b64 JSON-a payloadu>" }
 * CZYSTE JVM: bez Context, bez platform crypto (podpis jest parametrem funkcji).
 */
object VersionManifest {

    const val FORMAT = "HOP-UPDATE-v1"
    const val URL = "https://hop-app.example/version.json"
    const val MAX_BYTES = 16 * 1024

    private const val SITE = "https://hop-app.example/"
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    private val VERSION_NAME = Regex("^[0-9A-Za-z._-]{1,32}$")
    private val APK_URL = Regex("^https://hop-app\\.example/download/[A-Za-z0-9._-]{1,64}\\.apk$")
    private val PAGE_URL = Regex("^https://hop-app\\.example/[A-Za-z0-9._#/-]{0,64}$")

    /** Bajty do weryfikacji podpisu: kontekst + payload. */
    fun signedBytes(payload: ByteArray): ByteArray =
        "$FORMAT\n".toByteArray(Charsets.UTF_8) + payload

    /**
     * @param verify funkcja weryfikacji podpisu (klucz publiczny, wiadomość,
     * podpis 64 B); wyjątek liczy się jako zły podpis.
     */
    fun verify(
        bytes: ByteArray,
        keys: Map<String, ByteArray>,
        verify: (pub: ByteArray, msg: ByteArray, sig: ByteArray) -> Boolean,
        nowMs: Long,
        app: String,
        floor: ManifestFloor,
    ): ManifestCheck {
        // Size is checked before any parsing, so oversized input is never decoded; the limit is
        // the same cap that fetch applies while reading.
        if (bytes.size > MAX_BYTES) return ManifestCheck.TooLarge
        val env = obj(bytes) ?: return ManifestCheck.Malformed("envelope")
        if (env.optString("format") != FORMAT) return ManifestCheck.Malformed("format")
        val pub = keys[env.optString("key")] ?: return ManifestCheck.UnknownKey
        val payloadBytes = b64(env.optString("payload"))
            ?: return ManifestCheck.Malformed("payload")
        // The signature must decode to exactly 64 bytes; any other length is reported as malformed
        // and never reaches verify.
        val sig = b64(env.optString("sig"))
            ?.takeIf { it.size == 64 }
            ?: return ManifestCheck.Malformed("sig")
        // The signature covers the format tag, a newline and then the raw payload bytes, so a
        // payload signed under another format string fails; an exception thrown by verify counts
        // as false.
        val sigOk = runCatching { verify(pub, signedBytes(payloadBytes), sig) }
            .getOrDefault(false)
        if (!sigOk) return ManifestCheck.BadSignature

        // Payload JSON is parsed only after the signature passes, so unsigned content never
        // reaches the field checks.
        val m = parse(payloadBytes) ?: return ManifestCheck.Malformed("payload json")
        if (m.app != app) return ManifestCheck.WrongApp
        // Adres .apk i strona muszą leżeć na własnym hoście —
        // obcy host albo ".." odrzucamy tutaj.
        if (!APK_URL.matches(m.latest.url) ||
            !PAGE_URL.matches(m.page) ||
            ".." in m.latest.url || ".." in m.page
        ) return ManifestCheck.BadUrl
        // expires is in seconds and nowMs is in milliseconds; for example, expires 1000 gives 1
        // 000 000 ms, and a nowMs equal to that is already Expired.
        if (nowMs >= m.expiresSec * 1000) return ManifestCheck.Expired
        // floor holds the highest serial and versionCode already accepted; an equal value passes,
        // and a lower value in either field is Rollback.
        if (m.serial < floor.serial || m.latest.versionCode < floor.versionCode)
            return ManifestCheck.Rollback
        return ManifestCheck.Valid(m)
    }

    /**
     * A required field that is missing or of the wrong type throws JSONException, which yields
     * null; minSupportedCode defaults to 0 and page defaults to the site's download anchor.
     */
    private fun parse(payload: ByteArray): SignedManifest? = try {
        val o = obj(payload) ?: throw JSONException("not an object")
        val ln = o.getJSONObject("latest")
        val rel = WebsiteRelease(
            versionCode = ln.getInt("versionCode"),
            versionName = ln.getString("versionName"),
            url = ln.getString("url"),
            sha256 = ln.getString("sha256"),
            sizeMb = ln.getInt("sizeMb"),
            released = ln.getString("released"),
        )
        val m = SignedManifest(
            app = o.getString("app"),
            serial = o.getLong("serial"),
            issuedSec = o.getLong("issued"),
            expiresSec = o.getLong("expires"),
            latest = rel,
            minSupportedCode = o.optInt("minSupportedCode", 0),
            page = o.optString("page", "${SITE}#pobierz"),
        )
        // Every rule must hold or the result is null; for example, sizeMb 0 or a 63-character hash
        // fails, and expires must be strictly after issued.
        val ok = rel.versionCode > 0 &&
            VERSION_NAME.matches(rel.versionName) &&
            HEX64.matches(rel.sha256) &&
            rel.sizeMb in 1..1000 &&
            DATE.matches(rel.released) &&
            m.serial > 0 && m.expiresSec > m.issuedSec &&
            m.minSupportedCode >= 0
        if (ok) m else null
    } catch (e: JSONException) {
        null
    }

    private fun obj(bytes: ByteArray): JSONObject? = try {
        val s = bytes.toString(Charsets.UTF_8).trim()
        // Only text that starts with '{' after trimming is parsed, so a JSON array or a bare value
        // yields null.
        if (s.startsWith("{")) JSONObject(s) else null
    } catch (e: JSONException) {
        null
    }

    /**
     * The basic decoder rejects whitespace and URL-safe characters, so such input returns null.
     */
    private fun b64(s: String): ByteArray? = runCatching {
        Base64.getDecoder().decode(s)
    }.getOrNull()
}
