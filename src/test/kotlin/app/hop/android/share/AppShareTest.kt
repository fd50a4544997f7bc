/*
 * Exercises APK sharing over real loopback sockets. The first test goes through AppShare, whose
 * state flow the test polls until it reports Serving with a URL, then fetches the page, the APK
 * and an unknown path. The second test builds an ApkHttpServer directly with a three-second
 * lifetime and one download slot. Latches in its listener hold the first download open while a
 * second request arrives.
 */
package app.hop.android.share

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.hop.android.i18n.I18n
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sharing the installed APK over the local HTTP server, fetched over loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppShareTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * A fixed seed gives the same 300,000 bytes on every run, so the downloaded body can be
     * compared byte for byte.
     */
    private val apkBytes = Random(7).nextBytes(300_000)
    private lateinit var apk: File

    @Before
    fun installedApk() {
        // Where the package manager would have put the installed single APK.
        apk = File(ctx.filesDir, "base.apk").apply { writeBytes(apkBytes) }
        // Pointing sourceDir at this file makes it the installed APK that the download test
        // expects to receive back.
        ctx.applicationInfo.sourceDir = apk.path
        // Polish becomes the interface language, which the request without Accept-Language later
        // expects.
        I18n.init(ctx.assets, "pl")
    }

    @After
    fun stop() = AppShare.stop()

    private class Reply(val code: Int, val body: ByteArray) {
        val text get() = body.toString(Charsets.UTF_8)
    }

    /**
     * For codes of 400 and above, HttpURLConnection's inputStream throws, so the body is read from
     * errorStream instead.
     */
    private fun get(url: String, lang: String? = null): Reply {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = 5_000
        if (lang != null) c.setRequestProperty("Accept-Language", lang)
        val code = c.responseCode
        val body = (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes() }
        return Reply(code, body)
    }

    /**
     * Polls for up to ten seconds, idling the main looper each round so that posted work can run.
     * It fails with the last state seen if Serving never appears.
     */
    private fun serving(): AppShare.State.Serving {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            (AppShare.state.value as? AppShare.State.Serving)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("not serving: ${AppShare.state.value}")
    }

    @Test
    fun servesThePageInTheVisitorsLanguageAndTheInstalledApk() {
        AppShare.start(ctx, InstalledApk.read(ctx), AppShare.Via.LOOPBACK)
        val url = serving().url
        assertTrue(url, url.startsWith("http://127.0.0.1:"))

        // English is ranked above Polish (q=0.5), so the page must come back in English.
        val en = get(url, "en-GB,pl;q=0.5")
        assertEquals(200, en.code)
        assertTrue(en.text.contains("<html lang=\"en\">"))
        assertTrue(en.text.contains("Download HOP for Android"))
        assertTrue(en.text.contains("version ${InstalledApk.read(ctx).versionName}<"))
        // The page must show at least the first four characters of the APK's digest string.
        assertTrue(en.text.contains(InstalledApk.sha256(apk).chunked(4).first()))
        // No header: the interface language at the time sharing started.
        assertTrue(get(url).text.contains("Pobierz HOP na Androida"))

        val download = get(url + "HOP.apk")
        assertEquals(200, download.code)
        assertArrayEquals(apkBytes, download.body)
        assertEquals(404, get(url + "other").code)

        val end = System.currentTimeMillis() + 5_000
        // The download count can lag the client's read, so it is polled for up to five seconds
        // before the exact check.
        while (serving().downloads != 1 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(1, serving().downloads)
        AppShare.stop()
        assertEquals(AppShare.State.Idle, AppShare.state.value)
    }

    @Test
    fun busyPageWhileTheDownloadSlotsAreTakenAndTheServerStopsAtItsDeadline() {
        val inTransfer = CountDownLatch(1)
        val release = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        val stopReason = AtomicReference<ApkHttpServer.StopReason>()
        val pages = object : ApkHttpServer.Pages {
            override fun index(acceptLanguage: String?) = "index"
            override fun busy(acceptLanguage: String?) =
                DownloadPage.busy(PageTr(I18n.lookupIn("en")), "en")
        }
        val listener = object : ApkHttpServer.Listener {
            override fun onDownloadStarted() {
                inTransfer.countDown()
                // Blocking here keeps the only download slot taken until the test releases it, for
                // at most five seconds.
                release.await(5, TimeUnit.SECONDS)
            }

            override fun onStopped(reason: ApkHttpServer.StopReason) {
                stopReason.set(reason)
                stopped.countDown()
            }
        }
        // One slot and a three-second lifetime make both the 503 reply and the timeout reachable
        // within the test's waits.
        val server = ApkHttpServer(
            apk, "HOP-0.1.apk", pages, InetAddress.getLoopbackAddress(),
            ApkHttpServer.Config(lifetimeMs = 3_000, maxConcurrentDownloads = 1),
            listener,
        )
        // start returns the bound port.
        val base = "http://127.0.0.1:${server.start()}/"
        val first = Thread { get(base + "HOP.apk") }.apply { start() }
        assertTrue(inTransfer.await(5, TimeUnit.SECONDS))

        // With the slot still held, a second download must get the 503 busy page.
        val busy = get(base + "HOP.apk")
        assertEquals(503, busy.code)
        assertTrue(busy.text.contains("Several people are downloading HOP at once"))
        release.countDown()
        first.join(5_000)
        // The server counts the download after its last write, which may come after the client's read.
        val deadline = System.currentTimeMillis() + 5_000
        while (server.completedDownloads.get() < 1 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(1, server.completedDownloads.get())

        // Nothing calls stop here, so the server must end by itself at its lifetime and report
        // TIMEOUT.
        assertTrue(stopped.await(10, TimeUnit.SECONDS))
        assertEquals(ApkHttpServer.StopReason.TIMEOUT, stopReason.get())
        // After the deadline the port refuses connections, so the request fails with
        // ConnectException.
        try {
            get(base)
            throw AssertionError("still serving after the deadline")
        } catch (e: ConnectException) {
            // closed
        }
    }
}
