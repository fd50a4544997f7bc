/*
 * Launches MainActivity through ActivityScenario under Robolectric and drives the You tab and the
 * screens it opens. Results are checked in the app's preferences, its runtime state, and Peer
 * nodes or a relay on loopback. Each test starts with cleared host keys and onboarded preferences
 * with devMode on, may change preferences before calling start(), and registers the peers and
 * relays it creates with closed(). After the test, stop() closes the activity, then those
 * resources newest first, then the runtime. Taps go through click(), which waits for the exact
 * text, scrolls it into view and prefers the semantics click action; failed waits report the
 * on-screen texts from screen().
 */
package app.hop.android.ui.you

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.real.shutDown
import app.hop.android.ui.Peer
import app.hop.android.ui.isTab
import app.hop.android.InternetMode
import app.hop.android.MainActivity
import app.hop.android.model.Draft
import app.hop.android.ui.components.Tab
import app.hop.core.model.StrangerPolicy
import app.hop.host.HostKeyStore
import app.hop.relay.RelayStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The You tab and its settings screens, from the app's start, with other nodes on loopback. */
@RunWith(RobolectricTestRunner::class)
class YouFlowTest {
    /**
     * An empty rule launches nothing, so each test can set preferences first and start the
     * activity itself through start().
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: HopApplication = ApplicationProvider.getApplicationContext()
    /**
     * Null until start(); the updates test closes it and starts again.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Things to close after the test, in reverse order of registration.
     */
    private val closing = mutableListOf<AutoCloseable>()

    @Before fun host() {
        HostKeyStore.register()
        HostKeyStore.clear()
        // sevenTapsOnTheVersionTurnOnDevMode sets devMode back to false before starting.
        app.prefs.update { it.copy(onboarded = true, displayName = "Ala", devMode = true) }
    }

    @After fun stop() {
        // Activity first, then each resource inside runCatching so one failing close does not skip
        // the rest, and the runtime last.
        scenario?.close()
        closing.reversed().forEach { runCatching { it.close() } }
        app.real.shutDown()
    }

    private fun start(intent: Intent? = null) {
        // With an intent, its extras reach MainActivity; without one, the plain launch is used.
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        // Lets the first composition settle before the test looks for nodes.
        compose.waitForIdle()
    }

    /**
     * Returns its argument, so creating a resource and registering it for closing fit in one
     * expression.
     */
    private fun <T : AutoCloseable> closed(t: T) = t.also { closing += it }

    /**
     * Turns waitUntil's timeout into false; the default is 30 s.
     */
    private fun waitFor(ms: Long = 30_000, check: () -> Boolean): Boolean =
        runCatching { compose.waitUntil(ms) { check() } }.isSuccess

    /**
     * Exact text match: a longer text containing it does not count.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String, ms: Long = 30_000) {
        // On timeout, the failure message lists the current screen's texts and descriptions.
        if (!waitFor(ms) { shown(text) }) fail("\"$text\" not shown in ${screen()}")
    }

    /**
     * Returns the interaction at once, but first checks that a node with this description appears
     * within the wait, failing with the screen's texts otherwise.
     */
    private fun field(description: String) = compose.onNodeWithContentDescription(description).also {
        if (!waitFor { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }) fail("no [$description] in ${screen()}")
    }

    /** The texts on screen, for failure messages. */
    private fun screen(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }

    /** Taps [text] through its click action: a touch can miss while a sheet or screen still animates in. */
    private fun click(text: String) {
        // click waits for the exact text before looking it up.
        waitText(text)
        // Takes the first match in tree order.
        val node = compose.onAllNodesWithText(text)[0]
        // Scrolling throws for a node outside a scrollable container; runCatching ignores that.
        runCatching { node.performScrollTo() }
        // Nodes without their own OnClick action fall back to a real touch.
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick)
        else node.performClick()
        // Waits for idle so the next lookup sees the state after the click.
        compose.waitForIdle()
    }

    private fun openYou() {
        // Selects the tab by Tab.YOU's label through isTab, then waits for the screen to settle.
        compose.onNode(isTab(Tab.YOU.label)).performClick()
        compose.waitForIdle()
    }

    /** The app's own contact code, once its runtime is up. */
    private fun appCode(): String {
        // qrPayload stays empty until the runtime has produced a code; the assertion fails after
        // 30 s if it never does.
        assertTrue(waitFor { app.real.state.value.qrPayload.isNotEmpty() })
        return app.real.state.value.qrPayload
    }

    /** Starts the app with [peer] as its saved peer (dialled again after a LAN restart); waits for the link. */
    private fun startLinkedTo(peer: Peer) {
        // Set before start() so the app dials this port as it comes up.
        app.prefs.update { it.copy(staticPeer = "127.0.0.1:${peer.port}") }
        start()
        // direct > 0 is taken as the link being up.
        assertTrue(waitFor { app.real.state.value.direct > 0 })
    }

    /** The app's entry for [name]. */
    private fun entry(name: String) = app.real.state.value.contacts.firstOrNull { it.profileName == name }

    /** [peer] is a contact of the app; returns its key. */
    private fun contact(peer: Peer, name: String): String {
        // Imports the peer's code with false as the second argument; the wait then checks that the
        // entry became a contact.
        app.real.importCode(peer.code(), false)
        assertTrue(waitFor { entry(name)?.isContact == true })
        // The wait has proved the entry exists, so !! holds.
        return entry(name)!!.key
    }

    @Test fun aNewNameAndStatusReachAnotherNode() {
        val bob = closed(Peer.onLan("Bob"))
        startLinkedTo(bob)
        // Waits until Bob has the first profile, so the edit below arrives as a new one.
        assertTrue(waitFor { bob.profiles.any { it.displayName == "Ala" } })
        openYou()
        // The edit button is found by its content description and clicked through OnClick.
        compose.onNodeWithContentDescription("Edytuj profil").performSemanticsAction(SemanticsActions.OnClick)
        // Replacement clears the old name; the status field is empty, so it is typed into.
        field("Nazwa").performTextReplacement("Ala Nowak")
        field("Status (opcjonalnie)").performTextInput("Na dyżurze")
        click("Zapisz")
        // Both the new name and the status must reach Bob in the same profile.
        assertTrue(waitFor { bob.profiles.any { it.displayName == "Ala Nowak" && it.status == "Na dyżurze" } })
        assertEquals("Ala Nowak", app.prefs.state.value.displayName)
        waitText("Na dyżurze")
    }

    @Test fun alwaysOnWithTheRelayReachesANodeOnlyOnTheRelay() {
        // Carol is reachable only through this relay, so a delivered message proves the relay
        // path.
        val relay = closed(RelayStandIn.start())
        val carol = closed(Peer.onRelay("Carol", relay.address))
        start()
        openYou()
        // Sets the internet mode, then opens the relay entry, types the relay's address and saves
        // it.
        click("Internet")
        click("Zawsze włączony")
        click("Przekaźnik")
        field("Adres (tls://host:port)").performTextReplacement(relay.address)
        click("Zapisz przekaźnik")
        assertEquals(InternetMode.ALWAYS, app.prefs.state.value.internetMode)
        assertEquals(relay.address, app.prefs.state.value.relay)
        // grid.connected turning true is taken as the relay link being up.
        assertTrue(waitFor { app.real.state.value.grid.connected })
        // Carol adds the app's code and the app imports Carol's, so each side knows the other
        // before the send.
        carol.befriend(appCode())
        app.real.send(contact(carol, "Carol"), Draft("Przez przekaźnik"))
        assertTrue(waitFor { carol.received.isNotEmpty() })
        // peek reads the first received text without removing it.
        assertEquals("Przez przekaźnik", carol.received.peek())
    }

    @Test fun aMalformedRelayAddressIsRefused() {
        start()
        openYou()
        click("Internet")
        click("Przekaźnik")
        // Captured before editing, so the refused save can be compared against it.
        val before = app.prefs.state.value.relay
        // "port" is not a number, so the address is malformed.
        field("Adres (tls://host:port)").performTextReplacement("tls://przekaznik:port")
        // The error shows while typing, before any save.
        waitText("Nieprawidłowy adres. Przykład: tls://przekaznik.example.org:7443")
        click("Zapisz przekaźnik")
        // The saved relay must be unchanged after the save tap.
        assertEquals(before, app.prefs.state.value.relay)
    }

    @Test fun theDevRowConnectsToHostAndPort() {
        val bob = closed(Peer.onLan("Bob"))
        start()
        // Waiting for the code makes sure the runtime is up before the dev row is used.
        appCode()
        openYou()
        click("Połącz z adresem (host:port)")
        val field = field("Połącz z adresem (host:port)")
        // Text with no colon and no port, to get the format error.
        field.performTextInput("bez-portu")
        click("Połącz")
        waitText("Podaj adres w postaci host:port (port 1–65535).")
        // Replacement, since the field still holds the rejected text.
        field.performTextReplacement("127.0.0.1:${bob.port}")
        click("Połącz")
        // The other node learns this one over the new link.
        assertTrue(waitFor { bob.profiles.any { it.displayName == "Ala" } })
        // A successful connect also stores the address as the static peer.
        assertEquals("127.0.0.1:${bob.port}", app.prefs.state.value.staticPeer)
        // Named once its hello is in within 2.5 s; on a slow machine the TCP line stays.
        assertTrue(waitFor { shown("Połączono: Bob") || shown("Połączenie TCP z 127.0.0.1:${bob.port} jest, czekam na odpowiedź węzła HOP…") })
    }

    @Test fun strangerPolicyAndHidingAreSetFromThePrivacyBlock() {
        start()
        openYou()
        click("Prośby o kontakt")
        click("Blokuj")
        assertTrue(waitFor { app.real.state.value.settings.strangers == StrangerPolicy.BLOCK })
        // The chosen option's text stays on screen after the policy changes.
        waitText("Blokuj")
        click("Ukryj mnie przed obcymi")
        assertTrue(waitFor { app.real.state.value.settings.hidden })
    }

    @Test fun sevenTapsOnTheVersionTurnOnDevMode() {
        app.prefs.update { it.copy(devMode = false) }
        start()
        openYou()
        // With dev mode off, the "Deweloper" section is absent.
        assertTrue(!shown("Deweloper"))
        click("O aplikacji")
        val version = compose.onAllNodesWithText("Wersja", substring = true)[0]
        // Six taps are not enough; the preference must still be false.
        repeat(6) { version.performSemanticsAction(SemanticsActions.OnClick) }
        assertTrue(!app.prefs.state.value.devMode)
        // The seventh tap turns dev mode on.
        version.performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(waitFor { app.prefs.state.value.devMode })
        // Back leaves the about screen for the You tab, where the developer section now shows.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("Deweloper")
    }

    @Test fun theAppLockTurnedOnLocksAfterTheGracePeriod() {
        // A secure device and strong biometrics or device credential are set in the shadows before
        // start.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        start()
        openYou()
        click("Blokada aplikacji")
        // Turning the lock on first shows a biometric prompt, and the test gives up after 5 s
        // without one.
        assertTrue("no prompt", waitFor(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null })
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The prompt hands its result on with a short delay: let the main looper's clock run.
        assertTrue(waitFor(5_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); app.prefs.state.value.appLock })
        // "po 1 min" is the grace period the row shows.
        waitText("po 1 min")
        // Backgrounds the activity, lets 61 s pass on the main looper's clock (one more than the 1
        // min grace) and resumes it; the lock screen must then show.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitText("HOP jest zablokowany")
    }

    @Test fun aBlockedContactIsUnblockedFromTheBlockedScreen() {
        val bob = closed(Peer.onLan("Bob"))
        start()
        val key = contact(bob, "Bob")
        // Blocked through the runtime, so only unblocking goes through the screen.
        app.real.setBlocked(key, true)
        assertTrue(waitFor { entry("Bob")!!.blocked })
        openYou()
        click("Więcej")
        click("Zablokowani")
        // Waits for the name the app shows for Bob, read from his entry.
        waitText(entry("Bob")!!.name)
        click("Odblokuj")
        assertTrue(waitFor { !entry("Bob")!!.blocked })
        waitText("Nikogo nie zablokowano.")
    }

    @Test fun theDevTrafficTestSendsItsMessages() {
        val bob = closed(Peer.onLan("Bob"))
        startLinkedTo(bob)
        // Each side adds the other before the test messages are sent.
        bob.befriend(appCode())
        contact(bob, "Bob")
        openYou()
        click("Wiadomości testowe")
        click("Rozpocznij")
        waitText("Test trwa: Bob")
        assertTrue(waitFor { bob.received.isNotEmpty() })
        // The received text is the failure message if the "test #1" prefix check fails.
        assertTrue(bob.received.peek(), bob.received.peek().startsWith("test #1"))
        click("Zatrzymaj")
        // Stopping clears devTest in the runtime state.
        assertTrue(waitFor { app.real.state.value.devTest == null })
    }

    @Test fun sharingAsAFileHandsTheInstalledApkToTheShareSheet() {
        start()
        openYou()
        click("Udostępnij HOP")
        click("Wyślij plik")
        // peekNextStartedActivity does not consume the intent; nextStartedActivity then takes it.
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/vnd.android.package-archive", send.type)
        // Through the app's FileProvider: a copy of the installed APK in the share cache.
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("app.hop.share", uri.authority)
        // The shared file is looked up by the URI's last path segment under cacheDir/share.
        val copy = File(File(app.cacheDir, "share"), uri.lastPathSegment!!)
        // The shared file must match the installed APK at sourceDir byte for byte.
        assertArrayEquals(File(app.applicationInfo.sourceDir).readBytes(), copy.readBytes())
    }

    @Test fun theUpdatesScreenOpensFromTheYouTabAndFromItsNotification() {
        start()
        openYou()
        click("Aktualizacje")
        waitText("Sprawdź teraz")
        // The first activity closes before the second launch, so the screen can only open from the
        // intent's extras.
        scenario!!.close()
        start(
            Intent(app, MainActivity::class.java)
                .putExtra("open_updates", true)
                .putExtra("hop_token", app.notifier.openToken),
        )
        waitText("Sprawdź teraz")
    }
}
