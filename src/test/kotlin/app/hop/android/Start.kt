package app.hop.android

import android.graphics.Bitmap
import android.os.Handler
import android.provider.Settings
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import app.hop.android.i18n.tr
import app.hop.android.real.Permissions
import app.hop.android.real.shutDown
import app.hop.host.HostKeyStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts HOP as a phone would, with Robolectric as the host: the key store stand-in, then
 * MainActivity through onCreate/onStart/onResume. Prints the texts on screen and writes
 * target/hop-start-1.png. Then, as a user, it enters the name (-Dhop.name, default "Ala") and
 * finishes onboarding, starts MainActivity again and shows the tabs (target/hop-start-2.png).
 *
 *     mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.hop.android.data"], qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app: HopApplication = ApplicationProvider.getApplicationContext()
        HostKeyStore.register()
        // Animations off (a phone setting), so the looping onboarding scenes rest and Compose settles.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        show(first.get(), "hop-start-1.png")

        if (!app.prefs.state.value.onboarded) {
            // The user: skip to the name, type it, go on and allow what is asked.
            shadowOf(app).grantPermissions(*Permissions.required().toTypedArray())
            rule.onNodeWithText(tr("Pomiń")).performClick()
            rule.onNode(hasSetTextAction()).performTextInput(System.getProperty("hop.name") ?: "Ala")
            repeat(2) { rule.onNodeWithText(tr("Dalej")).performClick(); rule.waitForIdle() }
            rule.onNode(hasText("") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
            rule.waitForIdle()
            rule.waitUntil(10_000) { app.prefs.state.value.onboarded }
        }
        first.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        show(again.get(), "hop-start-2.png")
        again.pause().stop().destroy()
        app.real.shutDown()
    }

    /** Lets Compose settle, prints the texts on screen and writes a screenshot to target/. */
    private fun show(activity: MainActivity, png: String) {
        rule.waitForIdle()
        val texts = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) texts += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { if (it.isNotBlank()) texts += "[$it]" }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("---- ${activity.javaClass.simpleName} on screen ----")
        texts.forEach { println("  $it") }
        val window = activity.window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val out = File(buildDir(), png)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bmp.width}x${bmp.height} -> ${out.absolutePath}")
    }

    /** The build folder (target/, or -Dhop.build.dir): where the build wrote Robolectric's test config. */
    private fun buildDir(): File =
        File(javaClass.classLoader!!.getResource("com/android/tools/test_config.properties")!!.toURI())
            .parentFile.parentFile.parentFile.parentFile.parentFile
}
