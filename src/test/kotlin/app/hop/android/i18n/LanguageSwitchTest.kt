/*
 * Launches MainActivity already past onboarding, then taps through the You tab's language setting
 * to English as a user would. It checks that the choice is saved in prefs and that the tab labels
 * and the Chats screen come back in English. Cleanup closes the activity, shuts down the
 * controller and returns the global language to Polish for the tests that follow.
 */
package app.hop.android.i18n

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.MainActivity
import app.hop.android.real.shutDown
import app.hop.android.ui.isTab
import app.hop.host.HostKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Choosing English in the You tab (prefs language) turns the app's texts English at once. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.hop.android.data"], qualifiers = "pl")
class LanguageSwitchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: HopApplication = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        // The language goes back to Polish last, since I18n's choice outlives the activity.
        scenario?.close()
        app.real.shutDown()
        I18n.apply("pl")
    }

    /** The bottom-bar cell whose description starts with [label]. */
    private fun tab(label: String) = rule.onNode(isTab(label))

    @Test
    fun choosingEnglishInTheYouTabShowsTheMainTabsInEnglish() {
        // Registered and cleared before launch, so the controller starts on an empty key store.
        HostKeyStore.register()
        HostKeyStore.clear()
        // Marked onboarded beforehand, so MainActivity opens on the tabs instead of onboarding.
        app.prefs.update { it.copy(onboarded = true, displayName = "Ala") }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // The Polish label, because the test runs under the pl qualifier.
        tab("Ty").performClick()
        // Scrolled to first, since the row may lie below the visible part of the list.
        rule.onNodeWithText("Język").performScrollTo().performClick()
        rule.onNodeWithText("English").performClick()
        rule.waitForIdle()
        // The choice is stored in prefs as "en".
        assertEquals("en", app.prefs.state.value.language)
        // MainActivity keys the whole tree on I18n.lang: it is built again, on the first tab.
        tab("Mesh").assertIsSelected()
        tab("Nearby").assertExists()
        tab("You").assertExists()
        tab("Chats").performClick()
        tab("Chats").assertIsSelected()
        rule.onNodeWithText("New chat").assertExists()
    }
}
