package app.hop.android.ui.chats

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.real.shutDown
import app.hop.android.ui.Peer
import app.hop.android.ui.isTab
import app.hop.android.MainActivity
import app.hop.host.HostKeyStore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * The Chats tab from the app's start, with a second phone ([Peer]) on a loopback link that
 * the app dials as its saved peer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.hop.android.data"], qualifiers = "w400dp-h800dp")
class ChatsFlowTest {
    private val jozef = Peer.onLan("Józef", acceptAll = true)
    private val app get() = ApplicationProvider.getApplicationContext<HopApplication>()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            HostKeyStore.register()
            HostKeyStore.clear()
            // Polish is the source language, so the texts below are the code's own.
            app.prefs.update { it.copy(onboarded = true, displayName = "Ala", language = "pl", staticPeer = "127.0.0.1:${jozef.port}") }
        }
    }).around(compose)

    @After fun stop() {
        app.real.shutDown()
        jozef.close()
    }

    private fun waitFor(ms: Long = 20_000, check: () -> Boolean): Boolean =
        runCatching { compose.waitUntil(ms) { check() } }.isSuccess

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String, ms: Long = 20_000) =
        assertTrue("\"$text\" not shown", waitFor(ms) { shown(text) })

    /** Clicks the first clickable node showing [text] (a swiped row's "Usuń" backdrop is not one). */
    private fun click(text: String) {
        val node = hasText(text) and hasClickAction()
        assertTrue("\"$text\" not clickable", waitFor { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() })
        compose.onAllNodes(node)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun openChats() {
        compose.onNode(isTab("Czaty")).performClick()
    }

    /** The app's own code, once its runtime is up. */
    private fun appCode(): String {
        assertTrue(waitFor { app.real.state.value.qrPayload.isNotEmpty() })
        return app.real.state.value.qrPayload
    }

    /** Józef is a contact and has written [text]; the Chats tab shows it. Returns his name as shown. */
    private fun chatWithJozef(text: String): String {
        app.real.importCode(jozef.code(), false)
        assertTrue(waitFor { app.real.state.value.contacts.any { it.isContact } })
        jozef.write(appCode(), text)
        openChats()
        waitText(text)
        return app.real.state.value.contacts.single { it.isContact }.name
    }

    /** Opens the scanner from the Chats tab, sees [cameraNote] in place of a preview, then the paste field. */
    private fun openPasteField(cameraNote: String) {
        openChats()
        click("Dodaj osobę")
        click("Zeskanuj kod")
        waitText(cameraNote)
        click("Wklej kod zamiast skanować")
    }

    @Test fun addByCodeWriteSeeDeliveredAndReply() {
        // No camera permission: the panel says why it needs one, and pasting still works.
        openPasteField("Aparat jest potrzebny tylko do zeskanowania kodu.")
        compose.onNodeWithContentDescription("Kod (zaczyna się od HOP1:)").performTextInput(jozef.code())
        click("Dodaj kontakt")
        click("Napisz wiadomość")
        // The chat opens once the controller's state holds the new contact, which Compose's idling doesn't track.
        assertTrue(waitFor { compose.onAllNodesWithContentDescription("Wiadomość").fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithContentDescription("Wiadomość").performTextInput("Cześć Józef")
        compose.onNodeWithContentDescription("Wyślij").performClick()
        waitText("Dostarczona")
        assertEquals("Cześć Józef", jozef.received.poll(5, TimeUnit.SECONDS))
        jozef.write(appCode(), "Hej Ala")
        waitText("Hej Ala")
    }

    @Test fun requestFromAStrangerIsAccepted() {
        openChats()
        jozef.write(appCode(), "Dzień dobry")
        click("Prośby o kontakt")
        click("Dzień dobry")
        click("Przyjmij")
        assertTrue(waitFor { app.real.state.value.requests.isEmpty() && app.real.state.value.chats.isNotEmpty() })
        // The request bar gives way to the composer.
        assertTrue(waitFor { compose.onAllNodesWithContentDescription("Wiadomość").fetchSemanticsNodes().isNotEmpty() && !shown("Przyjmij") })
    }

    @Test fun swipeDeletesAConversationAfterConfirm() {
        val name = chatWithJozef("Do usunięcia")
        compose.onNodeWithText("Do usunięcia").performTouchInput { swipeLeft() }
        waitText("Usunąć rozmowę z $name?")
        click("Usuń")
        assertTrue(waitFor { !shown("Do usunięcia") })
        assertTrue(waitFor { app.real.state.value.chats.isEmpty() })
    }

    @Test fun aBlockedContactsNextMessageIsNotShown() {
        val name = chatWithJozef("Przed blokadą")
        click("Przed blokadą")
        click(name)
        click("Zablokuj lub usuń")
        click("Zablokuj")
        waitText("Zablokować $name?")
        click("Zablokuj")
        waitText("Ta osoba jest zablokowana.")
        jozef.write(appCode(), "Po blokadzie")
        assertFalse(waitFor(5_000) { shown("Po blokadzie") })
        assertTrue(shown("Przed blokadą"))
    }

    @Test fun aContactLinkAddsAnUnverifiedContact() {
        appCode()
        // What MainActivity hands on for a contact link opened from outside.
        app.pendingLink.value = jozef.link()
        waitText("Kod HOP z linku")
        click("Nie — dodaj jako niezweryfikowany kontakt")
        assertTrue(waitFor { shown("Dodano kontakt:", substring = true) })
        assertTrue(waitFor { app.real.state.value.contacts.any { it.isContact && !it.verified } })
    }

    @Test fun anEmptyMessageCannotBeSent() {
        appCode()
        app.pendingOpen.value = "ab".repeat(32)
        compose.onNodeWithContentDescription("Wyślij").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Wiadomość").performTextInput("   ")
        compose.onNodeWithContentDescription("Wyślij").assertIsNotEnabled()
    }

    @Test fun aBadCodeIsRefusedWithTheSheetsMessage() {
        // Permission but no camera on this host: the scanner shows its no-camera state.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openPasteField("Aparat jest niedostępny.")
        compose.onNodeWithContentDescription("Kod (zaczyna się od HOP1:)").performTextInput("HOP1:???")
        click("Dodaj kontakt")
        waitText("Kod jest niepełny. Spróbuj jeszcze raz.")
        assertTrue(app.real.state.value.contacts.none { it.isContact })
    }
}
