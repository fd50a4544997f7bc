package app.hop.android.share

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import app.hop.android.InternetMode
import app.hop.android.debug.BuildTrust
import app.hop.android.update.UpdateCenter
import app.hop.android.update.WebsiteUpdates
import app.hop.core.crypto.BouncyCastleCrypto
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Prepares HOP's own latest signed package for carriage through the mesh, and holds the
 * aggregate state of that work so it survives the share sheet.
 *
 * The work runs in a process-lifetime scope rather than an activity-scoped one, so it
 * outlives the sheet.
 *
 * A fresh [SharePrepare.Preparer] is built on every call, so the UI can ask for a cached
 * artefact and only start a download when nothing is cached. The download itself is a
 * plain GET.
 */
object PreparedApk {

    /** Process-lifetime, for the reason above. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * State moves Idle to Working to Done; only reset() returns Done to Idle, and start() can
     * begin again from Idle or Done.
     */
    private val _state = MutableStateFlow<State>(State.Idle)

    /** The current preparation state. There is one prepared APK. */
    val state: StateFlow<State> = _state

    private fun dir(context: Context): File = File(context.filesDir, "share-apk")

    private val crypto: BouncyCastleCrypto by lazy { BouncyCastleCrypto() }

    private fun preparer(
        context: Context,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): SharePrepare.Preparer {
        // Application context, so the process-lifetime coroutine never holds on to an activity.
        val app = context.applicationContext
        // The manifest floor confirmed by the update path also applies to the prepared archive.
        val floor = UpdateCenter.store(app).state.value.floor
        return SharePrepare.Preparer(
            dir = dir(app),
            self = self(app),
            fetchManifest = { WebsiteUpdates.fetch() },
            download = { url, to, cap -> fetchFile(url, to, cap, onProgress) },
            readArchive = { readArchive(app, it) },
            sha256 = InstalledApk.Companion::sha256,
            keys = BuildTrust.updateKeys,
            verify = crypto::verify,
            now = System::currentTimeMillis,
            floor = floor,
        )
    }

    /** A cached artefact if one is already held, or null. */
    fun cached(context: Context): SharePrepare.Result.Ready? =
        runCatching { preparer(context).cached() }.getOrNull()

    /** Start a prepare if one isn't running. */
    fun start(context: Context, mode: InternetMode) {
        // A call while a prepare is running is ignored rather than starting a second download.
        if (_state.value is State.Working) return
        _state.value = State.Working(0, 0)
        val app = context.applicationContext
        scope.launch {
            val result = try {
                // The progress callback runs on the IO dispatcher and replaces the state with each
                // report.
                preparer(app) { bytes, total -> _state.value = State.Working(bytes, total) }
                    .prepare(mode)
            } catch (t: Throwable) {
                // Any throwable becomes Failed, so the state never stays stuck in Working.
                SharePrepare.Result.Failed
            }
            _state.value = State.Done(result)
        }
    }

    /** Clears a finished result back to idle. */
    fun reset() {
        // A running prepare is left alone, so this cannot abort it.
        if (_state.value is State.Done) _state.value = State.Idle
    }

    /**
     * What THIS install is, read from the package manager: package name, installed version
     * code and signing certificate.
     */
    fun self(context: Context): SharePrepare.Self {
        val info = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        return SharePrepare.Self(
            packageName = context.packageName,
            versionCode = info?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L,
            certSha256 = InstalledApk.read(context).certSha256,
        )
    }

    /**
     * Reads the file back through `PackageManager`: package name, versionCode, versionName
     * and the signing certificate hash, each from the package manager's own parse.
     *
     * `GET_SIGNING_CERTIFICATES` on API 28+; a multi-signer answer is treated as no
     * certificate at all.
     */
    fun readArchive(context: Context, file: File): SharePrepare.Archive? {
        val pm = context.packageManager
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                file.path,
                PackageManager.PackageInfoFlags.of(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        PackageManager.GET_SIGNING_CERTIFICATES.toLong()
                    } else {
                        PackageManager.GET_SIGNATURES.toLong()
                    },
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(
                file.path,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    PackageManager.GET_SIGNATURES
                },
            )
        } ?: return null

        val cert = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The last entry in the certificate history is the current signer after any key
            // rotation.
            info.signingInfo?.takeUnless { it.hasMultipleSigners() }
                ?.signingCertificateHistory
                ?.lastOrNull()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.singleOrNull()
        }
        val signerSha256 = cert?.let {
            ShareText.colonHex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        }

        return SharePrepare.Archive(
            packageName = info.packageName,
            versionCode = PackageInfoCompat.getLongVersionCode(info),
            versionName = info.versionName,
            certSha256 = signerSha256,
        )
    }

    fun fetchFile(
        url: String,
        to: File,
        maxBytes: Long,
        onProgress: (Long, Long) -> Unit,
    ): Boolean {
        // A malformed URL, or a connection that is not HTTP, returns false before any connect.
        val conn = runCatching { URL(url).openConnection() as HttpURLConnection }.getOrNull()
            ?: return false
        return try {
            // A redirect is not followed. The 3xx answer then fails the 200 check below.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "HOP")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return false

            // This is -1 when the server sends no length. The check below then passes, and only
            // the running total enforces the cap.
            val expected = conn.contentLengthLong
            // Refuse an over-cap artefact before reading any of it.
            if (expected > maxBytes) return false

            var total = 0L
            var lastReported = 0L
            conn.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The cap holds even when the declared length is absent or too small. The
                        // chunk that crosses it is never written.
                        if (total > maxBytes) return false
                        out.write(buf, 0, n)
                        // With 64 KiB reads, this gives at most one report per 256 KiB, about four
                        // full reads.
                        if (total - lastReported >= 256 * 1024) {
                            lastReported = total
                            // An unknown length is reported as a total of 0.
                            onProgress(total, expected.coerceAtLeast(0))
                        }
                    }
                }
            }
            // A short read is a failed transfer, not a file we were handed.
            expected < 0 || total == expected
        } catch (_: IOException) {
            false
        } catch (_: SecurityException) {
            false
        } finally {
            // The connection is closed on every path, including the early returns inside the copy
            // loop.
            conn.disconnect()
        }
    }

    sealed interface State {
        data object Idle : State
        data class Working(val bytes: Long, val total: Long) : State
        data class Done(val result: SharePrepare.Result) : State
    }
}
