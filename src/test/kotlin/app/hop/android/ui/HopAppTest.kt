/*
 * Launches MainActivity under Robolectric with the real HopApplication and checks the shell
 * through Compose semantics. It covers onboarding, the bottom tabs and their back stacks, the app
 * lock after its grace period, and opening a tab from a notification intent. Each test starts with
 * the host key store cleared and ends by closing the activity and shutting the controller down.
 * Texts are looked up with tr from their Polish source strings.
 */
package app.hop.android.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.MainActivity
import app.hop.android.i18n.tr
import app.hop.android.real.Permissions
import app.hop.android.real.shutDown
import app.hop.android.ui.components.Tab
import app.hop.host.HostKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app shell as MainActivity starts it: onboarding, tabs and back, the app lock, notification targets. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.hop.android.data"])
class HopAppTest {
    /**
     * The rule is empty because each test launches the activity itself through ActivityScenario,
     * one of them with a custom intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: HopApplication = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun host() {
        HostKeyStore.register()
        HostKeyStore.clear()
        // The phone has animations off, so the looping onboarding scenes rest and Compose settles.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After
    fun stop() {
        scenario?.close()
        // The activity closes first; the controller's shutdown then frees its LAN port for the
        // next test.
        app.real.shutDown()
    }

    private fun start(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        // Waits for Compose to go idle so the first screen is composed before any node is looked
        // up.
        rule.waitForIdle()
    }

    /**
     * Marks onboarding as done with a name, so that start lands on the tabs.
     */
    private fun onboarded() = app.prefs.update { it.copy(onboarded = true, displayName = "Ala") }

    /** The bottom-bar cell of [tab] (its description starts with the tab's label). */
    private fun tabCell(tab: Tab) = rule.onNode(isTab(tab.label))

    @Test
    fun onboardingWithANameEndsOnTheTabsWithTheNameSaved() {
        // The user allows what the last page asks for.
        shadowOf(app).grantPermissions(*Permissions.required().toTypedArray())
        start()
        rule.onNodeWithText(tr("Pomiń")).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Ala")
        // After the name is typed, the tr("Dalej") button is pressed twice, idling after each
        // press, to reach the last page.
        repeat(2) { rule.onNodeWithText(tr("Dalej")).performClick(); rule.waitForIdle() }
        // The last page's button has a blanked label.
        rule.onNode(hasText("") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        rule.waitForIdle()
        // The saved onboarded flag can lag the click, so it is awaited for up to ten seconds.
        rule.waitUntil(10_000) { app.prefs.state.value.onboarded }
        tabCell(Tab.MESH).assertIsSelected()
        assertEquals("Ala", app.prefs.state.value.displayName)
        // The controller takes up the saved name asynchronously; its state is given up to 30
        // seconds to show it.
        rule.waitUntil(30_000) { app.real.state.value.selfName == "Ala" }
        // Starting again goes straight to the tabs.
        scenario!!.recreate()
        // The preferences survive recreation, so the new activity must open on the tabs.
        rule.waitForIdle()
        tabCell(Tab.CHATS).performClick()
        tabCell(Tab.CHATS).assertIsSelected()
    }

    @Test
    fun aBlankNameIsRefused() {
        start()
        rule.onNodeWithText(tr("Pomiń")).performClick()
        // The button stays disabled with an empty field and again with spaces only.
        rule.onNodeWithText(tr("Dalej")).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText(tr("Dalej")).assertIsNotEnabled()
        // Once the field holds non-blank text the button is enabled, but onboarded stays false
        // because onboarding has not finished.
        rule.onNode(hasSetTextAction()).performTextInput("Ola")
        rule.onNodeWithText(tr("Dalej")).assertIsEnabled()
        assertFalse(app.prefs.state.value.onboarded)
    }

    @Test
    fun everyTabOpensFromTheBarAndBackReturns() {
        onboarded()
        start()
        // Each tab's root shows its own screen.
        val marks = linkedMapOf(
            Tab.MESH to hasText(tr("Zobacz sieć")),
            Tab.NEARBY to (hasText(tr("W pobliżu")) and isHeading()),
            Tab.SOS to hasText(tr("Alarm dotrze do każdego telefonu w pobliżu.")),
            Tab.CHATS to hasText(tr("Nowa rozmowa")),
            Tab.YOU to (hasText(tr("Ty")) and isHeading()),
        )
        // The linked map keeps the tabs in order. Each tab is clicked, checked as selected, and
        // its own mark is found.
        for ((tab, mark) in marks) {
            tabCell(tab).performClick()
            rule.waitForIdle()
            tabCell(tab).assertIsSelected()
            rule.onNode(mark).assertExists()
        }
        // A screen pushed on the Chats tab hides the bar; back returns to the chat list.
        tabCell(Tab.CHATS).performClick()
        rule.onNodeWithText(tr("Nowa rozmowa")).performClick()
        rule.waitForIdle()
        // No node with the Tab role means the bottom bar is hidden.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertCountEquals(0)
        // The stacks outlive a recreation (RouteCodec).
        scenario!!.recreate()
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertCountEquals(0)
        // Back goes through the activity's dispatcher and pops the pushed screen off the Chats
        // stack.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        tabCell(Tab.CHATS).assertIsSelected()
        rule.onNodeWithText(tr("Nowa rozmowa")).assertExists()
    }

    @Test
    fun theLockScreenShowsOnceTheGracePeriodHasPassed() {
        onboarded()
        start()
        // The lock is switched on with a 60-second grace period while the activity is already
        // showing.
        app.prefs.update { it.copy(appLock = true, lockGraceSec = 60) }
        rule.waitForIdle()
        // Back within the grace period: still open.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        // Idles the main looper while moving its clock forward 30 seconds, which is within the
        // 60-second grace period.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        rule.onNodeWithText(tr("HOP jest zablokowany")).assertDoesNotExist()
        // Away longer than the grace period: locked.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        // 61 seconds away exceeds the 60-second grace period, so resuming must show the lock
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        rule.onNodeWithText(tr("HOP jest zablokowany")).assertExists()
    }

    @Test
    fun anSosNotificationOpensTheSosTab() {
        onboarded()
        // The intent carries the notifier's own openToken next to open_sos, the same pairing that
        // OpenTarget.parse requires for chats in NotifierTest.
        val open = Intent(app, MainActivity::class.java)
            .putExtra("open_sos", true)
            .putExtra("hop_token", app.notifier.openToken)
        start(open)
        tabCell(Tab.SOS).assertIsSelected()
    }
}
