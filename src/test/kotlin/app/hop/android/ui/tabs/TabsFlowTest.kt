/*
 * Drives MainActivity under Robolectric through its SOS, W pobliżu, Mesh and network screens while
 * a Peer named Bob listens on a loopback port, and checks what crosses the link in both
 * directions. The outer ExternalResource in the rule chain runs before the Compose rule launches
 * the activity. That way the host key store, the preferences (onboarded, a display name, Bob's
 * port as static peer, SOS location on) and the shadowed GPS fix are in place when the app starts.
 * Each test waits for the link with linked(), then acts on semantics nodes and reads Bob's queues
 * or the app's runtime state.
 */
package app.hop.android.ui.tabs

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.real.shutDown
import app.hop.android.ui.Peer
import app.hop.android.ui.isTab
import app.hop.android.MainActivity
import app.hop.android.ui.screens.localDistance
import app.hop.core.model.Geo
import app.hop.core.model.GeoPoint
import app.hop.host.HostKeyStore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The SOS, Nearby, Mesh and Network tabs from the app's start, with a second phone ([Peer])
 * on a loopback link that the app dials as its saved peer, and a GPS fix from the shadowed
 * LocationManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.hop.android.data"])
class TabsFlowTest {
    /**
     * Bob must exist before the rule chain runs, because his port goes into the saved static peer;
     * he is created with the test instance.
     */
    private val bob = Peer.onLan("Bob")
    /**
     * A getter, so each use fetches the application context of the current Robolectric run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<HopApplication>()
    /**
     * Not a rule by itself: it runs only as the inner rule of the chain below, after the
     * preference setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This fix is set as the last known GPS location and is also the expected SOS position; its
     * accuracy 8 is repeated literally in the GeoPoint.of comparisons.
     */
    private val here = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.2297; longitude = 21.0122; accuracy = 8f; time = System.currentTimeMillis()
    }

    /**
     * Outer rule first, so this setup is done before createAndroidComposeRule launches
     * MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            HostKeyStore.register()
            HostKeyStore.clear()
            // staticPeer points at Bob's loopback port, which the app dials as its saved peer.
            // sosLocation = true lets the SOS carry the fix, and sosWithoutAFixStillGoesOut turns
            // it off again.
            app.prefs.update { it.copy(onboarded = true, displayName = "Ala", staticPeer = "127.0.0.1:${bob.port}", sosLocation = true) }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val lm = shadowOf(app.getSystemService(LocationManager::class.java))
            lm.setLocationEnabled(true)
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // No later location updates are pushed, so this last known location is the only fix
            // the test provides.
            lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        }
    }).around(compose)

    /**
     * Closes Bob's side and shuts the app's runtime down, so nothing from this test keeps running
     * into the next.
     */
    @After fun stop() {
        bob.close()
        app.real.shutDown()
    }

    /**
     * Turns waitUntil's timeout exception into false, so callers can assert with their own
     * message.
     */
    private fun waitFor(ms: Long = 20_000, check: () -> Boolean): Boolean =
        runCatching { compose.waitUntil(ms) { check() } }.isSuccess

    /**
     * Substring match, so a label inside a longer text also counts; fetchSemanticsNodes reports
     * what is present now, without waiting.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Clicks the last clickable node showing [text] (a sheet's button over the screen's) through its click action. */
    private fun click(text: String) {
        // Waits first, because the node may appear only after a recomposition.
        assertTrue("\"$text\" not shown", waitFor { shown(text) })
        // The index is size − 1; with a screen button and a sheet button both matching, index 1 is
        // taken. OnClick is invoked directly instead of a touch.
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tab(label: String) {
        compose.onNode(isTab(label)).performClick()
    }

    /**
     * Every test calls this before acting, so anything sent from the UI has a live route to Bob.
     */
    private fun linked() = assertTrue("no link to Bob", bob.awaitLink())

    /** Holding the SOS button is a confirm sheet for accessibility; its "Wyślij SOS" sends. */
    private fun sendSos() {
        tab("SOS")
        // The hold button is found by its content description, and OnClick opens the confirm sheet
        // without timing a long press.
        compose.onNode(hasContentDescription("Przytrzymaj przez 2 sekundy", substring = true))
            .performSemanticsAction(SemanticsActions.OnClick)
        click("Wyślij SOS")
    }

    @Test fun mySosWithLocationAndItsCancellationReachBob() {
        linked()
        sendSos()
        // poll returns null after 20 s, which the next assertion turns into the "Bob got no SOS"
        // failure.
        val got = bob.sos.poll(20, TimeUnit.SECONDS)
        assertNotNull("Bob got no SOS", got)
        // The SOS location must equal the shadowed fix, with accuracy 8.
        assertEquals(GeoPoint.of(here.latitude, here.longitude, 8), got!!.payload.location)
        // The first tap opens the cancel sheet. The second hits the sheet's own button with the
        // same text, because click takes the last match.
        click("Odwołaj SOS")
        click("Odwołaj SOS")
        // The cancellation names my newest SOS packet (live position updates are new packets).
        val mine = mutableSetOf(got.packetId)
        // Reads Bob's SOS queue until the first packet with cancels set, adding each other packet
        // id to mine. A 20 s gap yields null, which ends the sequence, so first throws
        // NoSuchElementException.
        val cancel = generateSequence { bob.sos.poll(20, TimeUnit.SECONDS) }
            .onEach { if (it.payload.cancels == null) mine += it.packetId }.first { it.payload.cancels != null }
        // Any SOS id seen so far is accepted, since the newest may be a later position update.
        assertTrue(cancel.payload.cancels in mine)
        assertTrue("the cancel sheet stays open", waitFor { !shown("Odwołać alarm?") })
    }

    @Test fun sosWithoutAFixStillGoesOut() {
        // Overrides the rule's sosLocation = true before linking and sending.
        app.prefs.update { it.copy(sosLocation = false) }
        linked()
        sendSos()
        val got = bob.sos.poll(20, TimeUnit.SECONDS)
        assertNotNull("Bob got no SOS", got)
        assertNull(got!!.payload.location)
    }

    @Test fun bobsSosShowsAndItsCompassOpens() {
        linked()
        // 0.0003° of latitude and 0.0008° of longitude away from the shadowed fix.
        val at = GeoPoint.of(52.2300, 21.0130, 10)
        bob.sendSos("Złamana noga", at)
        tab("SOS")
        assertTrue(waitFor { shown("Złamana noga") })
        click("Pokaż kierunek i odległość")
        assertTrue(waitFor { shown("Kierunek do:") })
        // The distance from the phone's own fix to Bob's.
        val meters = Geo.distanceMeters(GeoPoint.of(here.latitude, here.longitude, 8), at)
        // localDistance formats the metres as the UI does, so the exact text appears only if the
        // app measured from the same fix.
        assertTrue(waitFor { shown(localDistance(meters)) })
    }

    @Test fun myBroadcastReachesBob() {
        linked()
        tab("W pobliżu")
        // Matching on both the set-text action and the description keeps other nodes with that
        // description out.
        compose.onNode(hasSetTextAction() and hasContentDescription("Napisz do wszystkich w pobliżu", substring = true))
            .performTextInput("Kto ma wodę?")
        // The lifetime steps 30 -> 60 min.
        click("30 min")
        click("Nadaj publicznie")
        // First time: the public-post warning, then the post goes out.
        assertTrue(waitFor { shown("Wiadomość publiczna") })
        click("Nadaj publicznie")
        // Skips any broadcast from the app with other text.
        val got = generateSequence { bob.broadcasts.poll(20, TimeUnit.SECONDS) }.first { it.payload.text == "Kto ma wodę?" }
        // 60 × 60,000 = 3,600,000 ms between creation and expiry, which shows the single tap moved
        // the lifetime from 30 to 60 min.
        assertEquals(60 * 60_000L, got.expiresAt - got.createdAt)
    }

    @Test fun bobsBroadcastShowsOnNearby() {
        linked()
        bob.broadcast("Rozdaję chleb")
        tab("W pobliżu")
        // Bob's post is matched by content description, not by its text node.
        assertTrue(waitFor { compose.onAllNodes(hasContentDescription("Rozdaję chleb", substring = true)).fetchSemanticsNodes().isNotEmpty() })
        // newBroadcasts in the runtime state must turn false once the tab has shown the post.
        assertTrue(waitFor { !app.real.state.value.newBroadcasts })
    }

    @Test fun radarAndNetworkListBobAndWriteFromHisCard() {
        // Reduced motion: the 3D view's frame loop rests once the scene settles, so Compose goes idle.
        app.prefs.update { it.copy(reducedMotion = true) }
        linked()
        tab("Mesh")
        // The name as the app shows it for this stranger.
        val name = { app.real.state.value.ring.firstOrNull { it.key == bob.key }?.name }
        val radar = hasContentDescription("Radar:", substring = true)
        // Waits until the radar node's custom accessibility actions include one labelled with
        // Bob's name. Comparing with == true treats a missing node, config or action list as not
        // yet.
        assertTrue(waitFor {
            compose.onAllNodes(radar).fetchSemanticsNodes().firstOrNull()
                ?.config?.getOrNull(SemanticsActions.CustomActions)?.any { it.label == name() } == true
        })
        // Opens the network view, switches to its list, then opens Bob's card.
        click("Zobacz sieć")
        click("Lista")
        // name() is non-null here because the radar wait found it.
        click(name()!!)
        click("Napisz")
        // Writing is open once a node with exactly the description "Wiadomość" shows up.
        assertTrue(waitFor { compose.onAllNodes(hasContentDescription("Wiadomość")).fetchSemanticsNodes().isNotEmpty() })
    }
}
