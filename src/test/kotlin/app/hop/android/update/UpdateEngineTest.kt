/*
 * Runs UpdateEngine's website check under Robolectric against manifests that must not be accepted.
 * Each must come back REJECTED and leave UpdateStore as it was, apart from the last-check time.
 * check() builds a new store and engine per manifest with both executors running tasks inline, so
 * the callback has fired by the time engine.check returns. Its result is then compared with
 * engine.ui. The engine is given only BuildTrust.updateKeys, while foreignManifest signs
 * well-formed payloads with a freshly generated identity.
 */
package app.hop.android.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.hop.android.InternetMode
import app.hop.android.debug.BuildTrust
import app.hop.core.crypto.BouncyCastleCrypto
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The website update check with the build's own trust (production keys only). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateEngineTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val crypto = BouncyCastleCrypto()
    /**
     * A fixed clock in ms for the engine; the manifest uses now / 1000 for issued and adds 86,400
     * for expires.
     */
    private val now = 1_765_000_000_000L
    /**
     * The release stored before the checks; it must still be there after each rejection.
     */
    private val known = WebsiteRelease(
        versionCode = 30, versionName = "1.3.0", url = "https://hop-app.example/download/HOP-1.3.0.apk",
        sha256 = "a".repeat(64), sizeMb = 20, released = "2026-11-01",
    )

    /** A well-formed manifest for 2.0.0, signed by a key this build does not trust. */
    private fun foreignManifest(keyId: String): ByteArray {
        // The payload offers versionCode 40 against the engine's current 25 and a minSupportedCode
        // of 35, so accepting it would change the stored state.
        val payload = JSONObject()
            .put("app", "app.hop").put("serial", 9).put("issued", now / 1000).put("expires", now / 1000 + 86_400)
            .put("latest", JSONObject().put("versionCode", 40).put("versionName", "2.0.0")
                .put("url", "https://hop-app.example/download/HOP-2.0.0.apk").put("sha256", "b".repeat(64))
                .put("sizeMb", 21).put("released", "2026-12-01"))
            .put("minSupportedCode", 35).put("page", "https://hop-app.example/evil")
            .toString().toByteArray()
        // The signature is made over VersionManifest.signedBytes with a newly generated identity,
        // not a trusted one.
        val sig = crypto.sign(crypto.generateIdentity(), VersionManifest.signedBytes(payload))
        val b64 = Base64.getEncoder()
        // key only names a key id; the tests pass the trusted id or an unknown one.
        return JSONObject().put("format", VersionManifest.FORMAT).put("key", keyId)
            .put("sig", b64.encodeToString(sig)).put("payload", b64.encodeToString(payload))
            .toString().toByteArray()
    }

    private fun check(manifest: ByteArray): Pair<CheckResult?, UpdateStore> {
        val store = UpdateStore(ctx)
        // Runs each task at once on the calling thread, which makes the check synchronous.
        val inline = Executor { it.run() }
        // The fetcher returns the given bytes directly; only BuildTrust.updateKeys and
        // crypto.verify decide trust.
        val engine = UpdateEngine(
            channel = UpdateChannel.WEBSITE, currentCode = 25, currentName = "1.2.2", memory = store,
            play = null, fetchManifest = { manifest }, mode = { InternetMode.ALWAYS }, now = { now },
            io = inline, main = inline, keys = BuildTrust.updateKeys, verify = crypto::verify,
        )
        var result: CheckResult? = null
        engine.check(CheckTrigger.MANUAL) { result = it }
        // The callback's result and the ui state must agree.
        assertEquals(result, engine.ui.value.result)
        return result to store
    }

    @Test
    fun untrustedOrMalformedManifestsAreRefusedAndLeaveTheStoredStateAlone() {
        // A populated state, so any field a rejected check overwrote would show in the comparison.
        UpdateStore(ctx).update {
            it.copy(website = known, websitePage = "https://hop-app.example/#pobierz", websiteMinSupported = 10, floor = ManifestFloor(5, 30))
        }
        val before = UpdateStore(ctx).state.value
        // A trusted id with a foreign signature, an unknown id, truncated JSON and non-JSON bytes.
        val manifests = listOf(
            foreignManifest(BuildTrust.updateKeys.keys.single()),
            foreignManifest("0123456789abcdef"),
            "{\"format\":\"HOP-UPDATE-v1\",\"key\":".toByteArray(),
            "<html>not a manifest</html>".toByteArray(),
        )
        for (m in manifests) {
            val (result, store) = check(m)
            assertEquals(CheckResult.REJECTED, result)
            val after = UpdateStore(ctx).state.value
            // Only lastCheckMs may differ; copy restores the old value before comparing the whole
            // state.
            assertEquals(before, after.copy(lastCheckMs = before.lastCheckMs))
            // The engine's own store instance must still hold the known release too.
            assertEquals(before.website, store.state.value.website)
        }
    }
}
