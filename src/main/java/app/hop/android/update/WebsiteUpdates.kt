/*
 * Fetches the version manifest over HTTP and applies a verified result to the update memory store.
 * A caller passes the bytes from fetch, or null on failure, to apply. apply verifies them against
 * the stored floor, raises the floor to the newest serial and versionCode seen, stores any newer
 * release and reports the outcome through Result. The floor is raised on every valid manifest,
 * even when nothing newer is offered, so older manifests are later rejected as Rollback.
 */
package app.hop.android.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opt-in "sprawdź aktualizację".
 * Weryfikuje manifest VersionManifest-em (podpis/aplikacja/adresy/wiek/downgrade),
 * przepisuje pamięć (floor + release + page + minSupportedCode).
 */
object WebsiteUpdates {

    const val APP = "app.hop"

    sealed interface Result {
        data class Available(val release: WebsiteRelease, val required: Boolean) : Result
        data object UpToDate : Result
        data class Rejected(val check: ManifestCheck) : Result
        data object Failed : Result // brak sieci / pobranie padło
    }

    /**
     * @param bytes surowe bajty manifestu albo null gdy pobranie padło.
     */
    fun apply(
        bytes: ByteArray?,
        memory: UpdateMemoryStore,
        currentCode: Int,
        nowMs: Long,
        keys: Map<String, ByteArray>,
        verify: (ByteArray, ByteArray, ByteArray) -> Boolean,
        app: String = APP,
    ): Result {
        if (bytes == null) return Result.Failed
        val check = VersionManifest.verify(
            bytes, keys, verify, nowMs, app, memory.state.value.floor,
        )
        if (check !is ManifestCheck.Valid) return Result.Rejected(check)
        val m = check.manifest
        // A release is offered only when it is strictly newer than the installed code; for
        // example, current 40 and manifest 40 give null and UpToDate.
        val release = m.latest.takeIf { it.versionCode > currentCode }
        // maxOf keeps the floor from ever going down; website is overwritten with null when
        // nothing newer is available.
        memory.update {
            it.copy(
                floor = ManifestFloor(
                    maxOf(it.floor.serial, m.serial),
                    maxOf(it.floor.versionCode, m.latest.versionCode),
                ),
                website = release,
                websitePage = m.page,
                websiteMinSupported = m.minSupportedCode,
            )
        }
        // required is true when the installed code is below minSupportedCode; for example, current
        // 40 with a minimum of 41.
        return if (release == null) Result.UpToDate
        else Result.Available(release, currentCode < m.minSupportedCode)
    }

    /**
     * GET manifestu. No-redirect/no-cache, twardy limit bajtów
     * deklarowanej i czytanej długości.
     */
    fun fetch(url: String = VersionManifest.URL): ByteArray? {
        val conn = runCatching {
            URL(url).openConnection() as HttpURLConnection
        }.getOrNull() ?: return null
        try {
            // Redirects are not followed, so the response comes only from the requested URL;
            // caches are turned off so a stored copy is not returned.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "HOP")
            // A declared length above the cap is rejected before reading; an unknown length is -1
            // and passes, which leaves readCapped to enforce the limit.
            if (conn.responseCode != 200 ||
                conn.contentLengthLong > VersionManifest.MAX_BYTES
            ) return null
            return conn.inputStream.use { it.readCapped(VersionManifest.MAX_BYTES) }
        } catch (e: IOException) {
            return null
        } catch (e: SecurityException) {
            return null
        } finally {
            // disconnect runs on every path, including the early returns inside try.
            conn.disconnect()
        }
    }

    private fun InputStream.readCapped(limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            // Returns null as soon as the total would pass limit instead of truncating; for
            // example, with limit bytes already read, one more byte fails.
            if (out.size() + n > limit) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
