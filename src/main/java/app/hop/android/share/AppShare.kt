package app.hop.android.share

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.core.content.FileProvider
import app.hop.android.i18n.I18n
import app.hop.android.voice.wifi.HotspotSecurity
import app.hop.android.voice.wifi.LocalAddresses
import app.hop.android.voice.wifi.RoomHostWifi
import app.hop.android.voice.wifi.VoiceWifiDiag
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 应用内分享：把已安装的 Hop 以 APK 原文件的形式发给附近的人。
 *
 * 传输靠一个只读 HTTP 服务（[ApkHttpServer]），直接读已安装的文件。
 *
 * 进程内单例，不依附任何 Activity。
 */
object AppShare {
    private const val TAG = "HopShare"

    /**
     * 分享走哪条路：本机热点、已连的 WiFi，或只在本机（环回）。
     */
    enum class Via { HOTSPOT, WIFI, LOOPBACK }

    /**
     * 失败原因；[State.Failed] 同时带着出自哪条路。
     */
    enum class Problem { PERMISSION, HOTSPOT, NO_WIFI, PORT, FILE }

    /**
     * Normal flow is Idle, then Starting, then Serving or Failed. A running Serving ends in
     * TimedOut or Idle when the server stops, and stop() returns any state to Idle.
     */
    sealed interface State {
        data object Idle : State

        /**
         * 服务还没起来：地址、sha256、端口都到了才转成 [Serving]。
         */
        data class Starting(val via: Via) : State

        /**
         * deadline is copied from the server once at start. downloads and active start at zero and
         * are rewritten only by refresh(), which copies them from the server's counters.
         */
        data class Serving(
            val via: Via,
            /** 二维码用的下载地址。 */
            val url: String,
            /**
             * 只有 HOTSPOT 才有；其他路上为空。
             */
            val ssid: String?,
            val passphrase: String?,
            /**
             * 由 [QrPayloads.wifi] 按热点的 ssid、密码和安全类型生成的 WiFi 二维码内容；
             * 非热点为空。
             */
            val wifiQr: String?,
            val deadline: Long,
            val downloads: Int = 0,
            val active: Int = 0,
        ) : State

        /** 开不起来不是异常——是环境；记录在案，不扔异常。 */
        data class Failed(val via: Via, val problem: Problem) : State

        /**
         * Set only by the current generation's onStopped with reason TIMEOUT. reset() or stop()
         * takes it back to Idle.
         */
        data object TimedOut : State
    }

    /**
     * Every block launched here runs on the main thread, so the plain fields server, hotspot and
     * generation are read and written from one thread. SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * Each of these two belongs to the current generation only. stop() and stopHotspot() stop them
     * and null them out.
     */
    private var server: ApkHttpServer? = null
    private var hotspot: RoomHostWifi? = null

    /**
     * 只缓存最近一次的 sha256，按 路径:长度:mtime 作键——文件变了键就对不上，
     * 不会拿旧哈希配新文件。
     */
    @Volatile private var hashCache: Pair<String, String>? = null

    /**
     * Each async step captures this value as gen and drops its result if the value has changed.
     * Example: stop() inside start() makes it 1, ++ makes it 2, and a stop() while the hotspot is
     * coming up makes it 3, so that run stops its host.
     */
    private var generation = 0

    suspend fun sha256(apk: File): String = withContext(Dispatchers.IO) {
        // Length and mtime in the key mean a replaced file misses the cache even at the same path.
        // Example: a file rewritten with a newer mtime gets a new key and is hashed again.
        val key = "${apk.path}:${apk.length()}:${apk.lastModified()}"
        hashCache?.let { (k, v) -> if (k == key) return@withContext v }
        InstalledApk.sha256(apk).also { hashCache = key to it }
    }

    /**
     * 按 [via] 起分享：
     *
     * ```
     * HOTSPOT   开本机热点（要有热点权限），地址用热点起来后新出现的那条。
     * WIFI      用已连 WiFi 上的局域网地址。
     * LOOPBACK  只在本机（127.0.0.1）。
     * ```
     *
     * 结果都写进 [state]，失败不抛异常。
     */
    fun start(
        context: Context,
        apk: InstalledApk,
        via: Via,
    ) {
        // The missing file is reported before stop(), so nothing is torn down on this path.
        val file = apk.apk
        if (file == null) {
            _state.value = State.Failed(via, Problem.FILE)
            return
        }
        // stop() tears down any earlier server and hotspot and bumps generation, so callbacks from
        // earlier runs are ignored.
        stop()
        val gen = ++generation
        // Only the application context is kept, so this process-wide object never holds an
        // Activity.
        val app = context.applicationContext
        _state.value = State.Starting(via)

        scope.launch {
            val address: InetAddress
            var ssid: String? = null
            var passphrase: String? = null
            var wifiQr: String? = null
            when (via) {
                Via.LOOPBACK -> {
                    address = InetAddress.getByName("127.0.0.1")
                }

                Via.WIFI -> {
                    val lan = wifiAddress(app)
                    if (lan == null) {
                        _state.value = State.Failed(via, Problem.NO_WIFI)
                        return@launch
                    }
                    address = lan
                }

                Via.HOTSPOT -> {
                    if (!voiceHotspotPermission(app)) {
                        _state.value = State.Failed(via, Problem.PERMISSION)
                        return@launch
                    }
                    // IPv4 addresses are snapshotted before the hotspot starts. They are handed to
                    // RoomHostWifi so the address that appears afterwards can be told apart.
                    val before = LocalAddresses.ipv4().toSet()
                    val host = RoomHostWifi(app, "share")
                    host.newAddressAfter = before
                    // This turns the callback into a suspend call. The isActive check drops a
                    // result that arrives after the coroutine was cancelled.
                    val result =
                        suspendCancellableCoroutine<RoomHostWifi.Result> { c ->
                            host.start { if (c.isActive) c.resume(it) }
                        }
                    // 等热点的时候可能已经调过 stop()，换了一代就收掉。
                    if (gen != generation) {
                        host.stop()
                        return@launch
                    }
                    if (result !is RoomHostWifi.Result.Started) {
                        // Only a Failed result carries steps. Any other non-Started result logs
                        // null.
                        Log.w(TAG, "share network: ${(result as? RoomHostWifi.Result.Failed)?.steps?.joinToString("; ")}")
                        host.stop()
                        _state.value = State.Failed(via, Problem.HOTSPOT)
                        return@launch
                    }
                    // The host is stored before the remaining checks, so the stop() calls below
                    // also stop the hotspot.
                    hotspot = host
                    VoiceWifiDiag.hostStarted(
                        result.diag.copy(
                            announced = HotspotSecurity.fromSoftAp(result.softApSecurity),
                        ),
                    )
                    ssid = result.ssid
                    passphrase = result.passphrase
                    wifiQr =
                        QrPayloads.wifi(
                            result.ssid,
                            result.passphrase,
                            result.softApSecurity,
                        )
                    // stop() below bumps generation and sets Idle, and Failed is written right
                    // after it. This run then returns, so the stale gen does not matter.
                    if (result.ownAddress == null) {
                        // 开起来了却读不到地址——先停掉再报错。
                        stop()
                        _state.value = State.Failed(via, Problem.HOTSPOT)
                        return@launch
                    }
                    address = result.ownAddress
                }
            }

            // Any exception while hashing counts as a FILE failure. stop() then takes down a
            // hotspot that may already be up.
            val sha = runCatching { sha256(file) }.getOrNull()
            if (sha == null) {
                stop()
                _state.value = State.Failed(via, Problem.FILE)
                return@launch
            }

            val name = apk.fileName
            // Built once per run with this run's sha, so both pages show the hash of the file
            // actually served.
            val pages = pages(apk, sha)
            val listener =
                object : ApkHttpServer.Listener {
                    // 可能在服务器的工作线程上回调；状态一律回到 scope 里改。
                    override fun onDownloadStarted() = refresh(gen)

                    override fun onDownloadFinished(complete: Boolean) = refresh(gen)

                    // Only the current generation clears server and hotspot. A TIMEOUT stop
                    // becomes TimedOut and every other reason becomes Idle.
                    override fun onStopped(reason: ApkHttpServer.StopReason) {
                        scope.launch {
                            if (gen != generation) return@launch
                            stopHotspot()
                            server = null
                            _state.value =
                                if (reason == ApkHttpServer.StopReason.TIMEOUT) {
                                    State.TimedOut
                                } else {
                                    State.Idle
                                }
                        }
                    }
                }

            val shareServer =
                ApkHttpServer(file, name, pages, address, listener = listener)
            val port =
                try {
                    // start() returns the bound port and runs off the main thread. Any exception
                    // is reported as PORT after the hotspot is stopped.
                    withContext(Dispatchers.IO) { shareServer.start() }
                } catch (e: Exception) {
                    // 日志只记异常类型。
                    Log.w(TAG, "share server: ${e.javaClass.simpleName}")
                    stopHotspot()
                    _state.value = State.Failed(via, Problem.PORT)
                    return@launch
                }
            // stop() may have run while the server was binding. A server from an old generation is
            // stopped and never published.
            if (gen != generation) {
                shareServer.stop()
                return@launch
            }
            server = shareServer
            // 地址和端口都有了才转成 Serving。
            val url = QrPayloads.url(address.hostAddress ?: "", port)
            _state.value =
                State.Serving(via, url, ssid, passphrase, wifiQr, shareServer.deadline)
        }
    }

    /**
     * 下载计数变化时由服务器回调；回到 scope 里再读计数，更新 [State.Serving]。
     */
    private fun refresh(gen: Int) {
        scope.launch {
            val s = server ?: return@launch
            if (gen != generation) return@launch
            // Only a Serving state is updated, so a late download callback cannot bring back a
            // state that has already failed or stopped.
            _state.update { cur ->
                if (cur is State.Serving) {
                    cur.copy(downloads = s.completedDownloads.get(), active = s.activeDownloads)
                } else {
                    cur
                }
            }
        }
    }

    fun stop() {
        // generation is bumped first, so any run suspended in start() sees the mismatch when it
        // resumes and cleans up after itself.
        generation++
        server?.stop()
        server = null
        stopHotspot()
        if (_state.value != State.Idle) _state.value = State.Idle
    }

    /** 失败或超时后回到 Idle；其他状态不动。 */
    fun reset() {
        // Starting and Serving are left alone here. Only stop() ends a live share.
        if (_state.value is State.Failed || _state.value is State.TimedOut) {
            _state.value = State.Idle
        }
    }

    private fun stopHotspot() {
        hotspot?.stop()
        hotspot = null
    }

    /**
     * 下载页的语言跟着收端浏览器的 Accept-Language 走，挑不到就用当前界面语言。
     */
    private fun pages(
        apk: InstalledApk,
        sha: String,
    ): ApkHttpServer.Pages {
        // The fallback language is fixed when the pages are built, so a later UI language change
        // does not affect a share already running.
        val fallback = I18n.lang
        // 每种语言的译文只解析一次，两张页共用。
        val translators = ConcurrentHashMap<String, PageTr>()
        fun trFor(lang: String): PageTr =
            translators.getOrPut(lang) { PageTr(I18n.lookupIn(lang)) }
        return object : ApkHttpServer.Pages {
            override fun index(acceptLanguage: String?): String {
                // A language from the header is used only if it is in I18n.SUPPORTED. Otherwise
                // the fallback is used.
                val lang = AcceptLanguage.pick(acceptLanguage, I18n.SUPPORTED, fallback)
                return DownloadPage.index(
                    trFor(lang),
                    DownloadPage.Info(
                        lang = lang,
                        version = apk.versionName,
                        fileName = apk.fileName,
                        sizeBytes = apk.sizeBytes,
                        sha256 = sha,
                        certSha256 = apk.certSha256,
                        official = apk.official,
                    ),
                )
            }

            override fun busy(acceptLanguage: String?): String {
                val lang = AcceptLanguage.pick(acceptLanguage, I18n.SUPPORTED, fallback)
                return DownloadPage.busy(trFor(lang), lang)
            }
        }
    }

    /**
     * 带 WIFI transport 的网络上的 IPv4 局域网地址（site-local 或 link-local），每张网挨个问；
     * 没有就是 null。
     */
    @Suppress("DEPRECATION")
    fun wifiAddress(context: Context): Inet4Address? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks
            .asSequence()
            .filter { network ->
                cm
                    .getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }.mapNotNull { cm.getLinkProperties(it) }
            .flatMap { link -> link.linkAddresses.asSequence().map { it.address } }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress || it.isLinkLocalAddress }
    }

    private fun voiceHotspotPermission(context: Context): Boolean =
        app.hop.android.voice.wifi.HotspotPermission
            .granted(context)

    /**
     * 发系统分享表。文件先复制进 cacheDir/share，再经 FileProvider 给出。返回 null
     * 代表准备失败。
     */
    @Throws(IOException::class)
    fun sendIntent(
        context: Context,
        apk: InstalledApk,
        chooserTitle: String,
    ): Intent? {
        val file = apk.apk ?: return null
        // Copy errors escape as IOException, as declared by @Throws.
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // 只留当前文件名，其余（旧版本的 apk、残留的 .part）一律删掉
        dir.listFiles()?.filter { it.name != apk.fileName }?.forEach { it.delete() }
        val cached = File(dir, apk.fileName)
        // The copy is redone if the size differs or the source is newer. A fresh copy's mtime is
        // later than the source's, so the next call with the same file skips copying.
        if (cached.length() != file.length() || cached.lastModified() < file.lastModified()) {
            // The copy goes to .part and is then renamed, so a half-written file never sits under
            // the final name. If the rename fails, the temp file is deleted and null is returned.
            val tmp = File(dir, "${apk.fileName}.part")
            file.inputStream().use { src -> tmp.outputStream().use { src.copyTo(it, 64 * 1024) } }
            if (!tmp.renameTo(cached)) {
                tmp.delete()
                return null
            }
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri =
            FileProvider.getUriForFile(
                context,
                context.packageName + ".share",
                cached,
            )
        val send =
            Intent(Intent.ACTION_SEND)
                .setType(ShareText.APK_MIME)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Putting the URI in clipData lets the read grant reach the app picked in the chooser, not
        // only the chooser itself.
        send.clipData = android.content.ClipData.newRawUri(apk.fileName, uri)
        return Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** 清掉 cacheDir/share/ 里比 [olderThanMs] 更旧的文件。 */
    fun cleanCache(
        context: Context,
        olderThanMs: Long = 60 * 60 * 1000L,
    ) {
        // Example: with the default of one hour, a file last modified 90 minutes ago is deleted
        // and one from 30 minutes ago is kept. If the directory is missing, listFiles gives null
        // and nothing happens.
        val now = System.currentTimeMillis()
        File(context.cacheDir, "share")
            .listFiles()
            ?.filter { now - it.lastModified() > olderThanMs }
            ?.forEach { it.delete() }
    }
}
