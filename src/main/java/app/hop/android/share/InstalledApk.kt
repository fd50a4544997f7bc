/*
 * Gathers what sharing needs about the running app: install kind, share mode, the file to serve,
 * version, file name, size and signing-certificate fingerprint. read() builds it from
 * applicationInfo and PackageManager, and only a single readable base APK gets a file and APK
 * mode. prepared() derives a new instance from a SharePrepare Ready result, taking the file from
 * it and switching mode to APK. sha256 streams a file into a hex digest, and official compares the
 * cert fingerprint with a fixed one through ShareText.sameCert.
 */
package app.hop.android.share

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.security.MessageDigest

/** Wersja, wykryty plik i certyfikat zainstalowanego HOP. */
class InstalledApk(
    val kind: InstallKind,
    val mode: ShareMode,
    val apk: File?,
    val versionName: String,
    val fileName: String,
    val sizeBytes: Long,
    val certSha256: String?,
) {
    /** Czy certyfikat podpisu zgadza się z oficjalnym certyfikatem HOP. */
    val official: Boolean
        get() = ShareText.sameCert(
            certSha256,
            "1A:6E:C8:89:67:68:70:98:F0:74:41:2E:DB:41:9B:EC:AE:4F:A2:2E:91:35:93:13:ED:BD:2F:C8:B8:DA:69:52",
        )

    companion object {
        // Passing prepareAllowed = false means a split install maps to RECOMMEND, not PREPARE.
        // Only SINGLE_APK maps to APK.
        fun read(context: Context): InstalledApk {
            val pm = context.packageManager
            val app = context.applicationInfo
            val base = app.sourceDir?.let(::File)
            val kind = InstallDetect.classify(
                sourceDir = app.sourceDir,
                splitSourceDirs = app.splitSourceDirs,
                sourceReadable = base?.canRead() == true,
            )
            // A failing lookup or a null versionName falls back to "?", which then also feeds the
            // file name.
            val version = runCatching { pm.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
            // The file is exposed only for SINGLE_APK; in every other case apk is null even when
            // the base file exists.
            val installedApk = base.takeIf { kind == InstallKind.SINGLE_APK }
            // sizeBytes comes from the base file even when it is not shared, and is 0 when
            // sourceDir is null.
            return InstalledApk(
                kind = kind,
                mode = InstallDetect.mode(kind, partnerApp = false, prepareAllowed = false),
                apk = installedApk,
                versionName = version,
                fileName = ShareText.apkFileName(version),
                sizeBytes = base?.length() ?: 0L,
                certSha256 = signingCert(context),
            )
        }

        /** Instalacja po przygotowaniu (PREPARE): plik i metadane z gotowego archiwum. */
        fun prepared(installed: InstalledApk, ready: SharePrepare.Result.Ready): InstalledApk {
            // The archive's own version wins, and the installed version is the fallback.
            val version = ready.archive.versionName ?: installed.versionName
            // kind keeps the installed value, for example SPLIT_APKS, while mode becomes APK
            // because a ready file now exists.
            return InstalledApk(
                kind = installed.kind,
                mode = ShareMode.APK,
                apk = ready.file,
                versionName = version,
                fileName = ShareText.apkFileName(version),
                sizeBytes = ready.file.length(),
                // Bez certu archiwum zostaje cert zainstalowanej wersji.
                certSha256 = ready.archive.certSha256 ?: installed.certSha256,
            )
        }

        /** SHA-256 pliku jako hex; czyta po 64 KB, bez ładowania całości. */
        fun sha256(file: File): String = file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            // The fixed 64 KB buffer keeps memory use constant whatever the file size.
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            // A SHA-256 digest is 32 bytes, so the hex string has 64 characters.
            ShareText.hex(digest.digest())
        }

        /** SHA-256 certyfikatu podpisu aplikacji z dwukropkami; null, gdy brak certu lub błąd. */
        private fun signingCert(context: Context): String? = try {
            val pm = context.packageManager
            // From API 28 the signing certificate comes from signingInfo; older versions use the
            // deprecated signatures array.
            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo ?: return null
                // Przy wielu podpisujących pierwszy z nich; inaczej najnowszy cert z historii.
                if (info.hasMultipleSigners()) {
                    info.apkContentsSigners.firstOrNull()
                } else {
                    info.signingCertificateHistory.lastOrNull()
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()
            } ?: return null
            // The certificate's encoded bytes are hashed and rendered as colon-separated hex, the
            // same format as the constant used by official.
            ShareText.colonHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
        } catch (_: Throwable) {
            // Any failure, including a missing package or certificate, yields null rather than
            // propagating.
            null
        }
    }
}
