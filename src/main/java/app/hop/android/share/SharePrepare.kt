package app.hop.android.share

import app.hop.android.InternetMode
import app.hop.android.update.ManifestCheck
import app.hop.android.update.ManifestFloor
import app.hop.android.update.VersionManifest
import app.hop.android.update.WebsiteRelease
import java.io.File

/**
 * Decides whether a downloaded HOP APK may be shared. The signed manifest, the size, the hash,
 * the package name, the version code and the signing certificate all have to check out before
 * a file is kept in the cache.
 */
object SharePrepare {

    sealed interface Result {
        data class Ready(val file: File, val archive: Archive) : Result
        data object Failed : Result
        data object InternetOff : Result
        data class Rejected(val refusal: Refusal) : Result
    }

    enum class Refusal {
        /** The manifest did not verify. */
        MANIFEST,

        /** Older than the installed app. */
        OLDER,

        TOO_LARGE,
        SHA, NOT_AN_APK, PACKAGE, VERSION, CERT,

        /** One of the two signing certificates could not be read, so there is nothing to compare. */
        NO_CERT,
    }

    /** Only allowed when the internet mode is set to always. */
    fun allowed(mode: InternetMode): Boolean = mode == InternetMode.ALWAYS

    /** The advertised size, clamped, plus 2 MB of headroom. */
    fun maxBytes(sizeMb: Int): Long = (sizeMb.coerceIn(1, 198) + 2).toLong() * 1024 * 1024

    fun checkRelease(release: WebsiteRelease, self: Self): Refusal? = when {
        // Equal is allowed: only older releases are refused.
        release.versionCode < self.versionCode -> Refusal.OLDER
        else -> null
    }

    fun checkFile(release: WebsiteRelease, sha256: String, archive: Archive?, self: Self): Refusal? = when {
        // Hex case is ignored. Because the hash is checked first, NOT_AN_APK only appears for a
        // file that matches the advertised hash.
        !sha256.equals(release.sha256, ignoreCase = true) -> Refusal.SHA
        // Correct hash, but not a readable apk.
        archive == null -> Refusal.NOT_AN_APK
        archive.packageName != self.packageName -> Refusal.PACKAGE
        // The file must be exactly the advertised release, not merely a newer one.
        archive.versionCode != release.versionCode.toLong() -> Refusal.VERSION
        archive.versionCode < self.versionCode -> Refusal.OLDER
        else -> certProblem(archive, self)
    }

    /**
     * Whether a cached apk may still be shared: same package, not older than the installed app,
     * and signed with the same certificate.
     */
    fun cachedUsable(archive: Archive?, self: Self): Boolean =
        archive != null &&
            archive.packageName == self.packageName &&
            archive.versionCode >= self.versionCode &&
            certProblem(archive, self) == null

    private fun certProblem(archive: Archive, self: Self): Refusal? = when {
        // Both certificates must be readable.
        archive.certSha256 == null || self.certSha256 == null -> Refusal.NO_CERT
        // The null check above means sameCert only ever sees two readable digests.
        ShareText.sameCert(archive.certSha256, self.certSha256) -> null
        else -> Refusal.CERT
    }

    /** The file name carries the version code. */
    fun cacheName(versionCode: Int): String = "HOP-$versionCode.apk"

    @Suppress("LongParameterList")
    class Preparer(
        private val dir: File,
        private val self: Self,
        /** Null or a thrown exception means the fetch failed. */
        private val fetchManifest: () -> ByteArray?,
        private val download: (url: String, to: File, maxBytes: Long) -> Boolean,
        /** The package name, versionCode AND signing-cert digest inside an apk, or null. */
        private val readArchive: (File) -> Archive?,
        private val sha256: (File) -> String?,
        private val keys: Map<String, ByteArray>,
        private val verify: (ByteArray, ByteArray, ByteArray) -> Boolean,
        private val now: () -> Long,
        private val floor: ManifestFloor = ManifestFloor(),
        private val app: String = "app.hop",
    ) {

        /**
         * The newest usable APK already sitting in the cache, or null. Every other file in the
         * cache is deleted.
         */
        fun cached(): Result.Ready? {
            var ready: Result.Ready? = null
            // Newest files come first, so the first usable apk wins. Every file after it, and
            // every unusable or non-apk file, is deleted. If the directory can't be listed,
            // nothing is deleted.
            for (leftover in (dir.listFiles() ?: return null).filter { it.isFile }.sortedByDescending { it.lastModified() }) {
                if (ready == null && leftover.name.endsWith(".apk")) {
                    val usable = runCatching { readArchive(leftover) }.getOrNull()
                    if (cachedUsable(usable, self)) {
                        // cachedUsable is false for a null archive, so usable is non-null here.
                        ready = Result.Ready(leftover, usable!!)
                        continue
                    }
                }
                leftover.delete()
            }
            return ready
        }

        /**
         * Fetches and verifies the manifest, then downloads the latest release and checks it
         * before it replaces the cache.
         */
        fun prepare(mode: InternetMode): Result {
            if (!allowed(mode)) return Result.InternetOff

            // A fetch that throws or returns null counts as Failed, not as a rejected manifest.
            val manifestBytes = runCatching { fetchManifest() }.getOrNull() ?: return Result.Failed
            // Any check result other than Valid, or a manifest without a latest release, is
            // refused.
            val latest =
                (VersionManifest.verify(manifestBytes, keys, verify, now(), app, floor) as? ManifestCheck.Valid)?.manifest?.latest
                    ?: return Result.Rejected(Refusal.MANIFEST)
            checkRelease(latest, self)?.let { return Result.Rejected(it) }

            // The cache directory is only created once the manifest and the release have passed.
            if (!dir.isDirectory && !dir.mkdirs()) return Result.Failed

            // .part rides under its OWN name so the cache can never mistake a half-written
            // file for an apk.
            val part = File(dir, "${cacheName(latest.versionCode)}.part")
            // Clears a .part left by an earlier run so the download starts from an empty file.
            part.delete()
            // With sizeMb 50 the limit is 52 MB, or 54,525,952 bytes. Sizes below 1 give 3 MB, and
            // sizes above 198 give 200 MB.
            val limit = maxBytes(latest.sizeMb)
            if (runCatching { download(latest.url, part, limit) }.getOrDefault(false) && part.isFile) {
                // The length is checked again here, so a download that ran past the limit is still
                // refused.
                if (part.length() > limit) {
                    part.delete()
                    return Result.Rejected(Refusal.TOO_LARGE)
                }
                val hash = runCatching { sha256(part) }.getOrNull() ?: run {
                    part.delete()
                    return Result.Failed
                }
                // The hash decides whether the apk is worth reading at all, and it
                // runs over a file whose SIZE is already known to be reasonable.
                val archive = hash.takeIf { it.equals(latest.sha256, ignoreCase = true) }
                    ?.let { runCatching { readArchive(part) }.getOrNull() }

                checkFile(latest, hash, archive, self)?.let {
                    part.delete()
                    return Result.Rejected(it)
                }

                val completed = File(dir, cacheName(latest.versionCode))
                // Everything but the new download goes.
                dir.listFiles()?.filter { it != part }?.forEach { it.delete() }
                // checkFile refuses a null archive, so archive is non-null here. Every other file
                // was removed first, so the completed name is free.
                if (part.renameTo(completed)) return Result.Ready(completed, archive!!)
                part.delete()
            } else {
                part.delete()
            }
            return Result.Failed
        }
    }

    /** What an apk says about itself. */
    data class Archive(val packageName: String?, val versionCode: Long, val versionName: String?, val certSha256: String?)

    /** The installed app: its package name, versionCode and signing certificate digest. */
    data class Self(val packageName: String, val versionCode: Long, val certSha256: String?)
}
