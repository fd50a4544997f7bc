package app.hop.android.partner

import app.hop.core.model.Sha256
import app.hop.core.model.toHex
import java.io.File

/**
 * Content-addressed, size-capped cache of partner logos. Entries are keyed and verified by their
 * sha256; bytes not matching are discarded, never shown. Failed fetches back off.
 */
class PartnerLogos(
    private val dir: File,
    private val http: PartnerGet,
    private val mayDownload: () -> Boolean,
) {
    private val failed = HashMap<String, Long>() // hash hex -> last failure ms

    /** Disk-cached bytes for a hash, fetching verified bytes if permitted; null otherwise. */
    @Synchronized
    fun get(hashHex: String, nowMs: Long = System.currentTimeMillis()): ByteArray? {
        // Only 64 lowercase hex characters pass, so a key can never name a path outside dir.
        val key = hashHex.lowercase().takeIf { HEX.matches(it) } ?: return null
        cached(key)?.let { return it }
        if (!mayDownload()) return null
        // After a failed fetch, no retry for RETRY_MS (30 minutes), even if downloads are allowed.
        failed[key]?.let { if (nowMs - it < RETRY_MS) return null }
        val res = http.get(PartnerFeedFetcher.logoUrl(key), null, MAX_LOGO_BYTES)
        // A non-Ok response and bytes whose sha256 differs both count as a failure.
        val body = (res as? PartnerGet.Response.Ok)?.body?.takeIf { matches(it, key) }
        if (body == null) { failed[key] = nowMs; return null }
        put(key, body)
        return body
    }

    private fun cached(hash: String): ByteArray? {
        val f = File(dir, "$hash.webp")
        if (!f.isFile) return null
        val bytes = runCatching { f.readBytes() }.getOrNull()
        // Bytes that are too large or don't match their name are deleted, then refetched on the
        // next call.
        if (bytes != null && bytes.size <= MAX_LOGO_BYTES && matches(bytes, hash)) return bytes
        f.delete() // tampered/corrupt entry: discard
        return null
    }

    @Synchronized
    fun put(hashHex: String, bytes: ByteArray): Boolean {
        val key = hashHex.lowercase()
        if (!matches(bytes, key) || bytes.size > MAX_LOGO_BYTES) return false
        dir.mkdirs()
        // Writing to a .tmp file and renaming keeps a partial write from sitting under the .webp
        // name.
        val tmp = File(dir, "$key.tmp")
        tmp.writeBytes(bytes)
        return tmp.renameTo(File(dir, "$key.webp"))
    }

    companion object {
        const val MAX_LOGO_BYTES = 16 * 1024
        private const val RETRY_MS = 30 * 60_000L
        fun matches(bytes: ByteArray, hashHex: String): Boolean =
            Sha256.digest(bytes).toHex() == hashHex.lowercase()
        private val HEX = Regex("[0-9a-f]{64}")
    }
}
