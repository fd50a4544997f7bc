package app.hop.android.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.AppPrefs
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

/**
 * Ekran blokady aplikacji: baner z informacją o blokadzie i przyciskiem odblokowania, a pod nim
 * SOS, który działa bez odblokowania.
 */
@Composable
fun LockScreen(
    controller: HopController,
    prefs: AppPrefs,
    /** Wywoływane przyciskiem „Odblokuj". */
    onUnlock: () -> Unit,
    /**
     * Telefon nie ma blokady ekranu: zamiast odblokowania pokazujemy wyjaśnienie, skrót do
     * ustawień zabezpieczeń i wyłączenie blokady aplikacji.
     */
    noDeviceLock: Boolean = false,
    /** Wyłącza blokadę aplikacji. */
    onDisableAppLock: () -> Unit = {}
) {
    val c = Hop.c
    val context = LocalContext.current
    // Both states are collected here so the SOS view below recomposes on controller and prefs
    // changes while the app stays locked.
    val state by controller.state.collectAsState()
    val prefsState by prefs.state.collectAsState()
    // Status and navigation bar padding keep the banner and the SOS area clear of the system bars.
    // The alarm background fills whatever SOS leaves uncovered.
    Column(
        Modifier.fillMaxSize().background(c.alarmDeep).statusBarsPadding().navigationBarsPadding()
    ) {
        // Baner na pełną szerokość: tytuł, informacja o SOS i przyciski.
        Column(
            Modifier
                .fillMaxWidth()
                .background(c.bgBase)
                .padding(Space.margin)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Glyph(G.LOCK, c.inkPrimary, size = 22.dp)
                Spacer(Modifier.width(10.dp))
                // Marked as a heading so screen readers can jump straight to the lock title.
                Text(tr("HOP jest zablokowany"), Modifier.semantics { heading() },
                    color = c.inkPrimary, style = Hop.t.titleS)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                tr("SOS działa bez odblokowania."),
                color = c.inkSecondary, style = Hop.t.bodyS
            )
            Spacer(Modifier.height(Space.s12))
            // noDeviceLock defaults to false, so callers that never check for a device lock get
            // the plain unlock button. When it is true, the explanation is a polite live region,
            // so screen readers announce it without interrupting.
            if (noDeviceLock) {
                // Bez blokady ekranu nie da się potwierdzić tożsamości — zamiast odblokowania
                // proponujemy ustawienia zabezpieczeń albo wyłączenie blokady aplikacji.
                Text(
                    tr("Ten telefon nie ma już blokady ekranu, więc HOP nie może sprawdzić, że to Ty."
                        + " Ustaw blokadę ekranu, aby odblokować HOP, albo wyłącz blokadę aplikacji."),
                    color = c.inkPrimary, style = Hop.t.body,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                )
                Spacer(Modifier.height(Space.s12))
                PrimaryButton(
                    tr("Ustaw blokadę ekranu"),
                    onClick = {
                        try {
                            // Some devices have no activity for the security settings intent, and
                            // startActivity then throws. The catch turns the button into a no-op
                            // instead of crashing the lock screen.
                            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                        } catch (_: Throwable) {
                            // brak strony ustawień — nic nie robimy
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    tr("Wyłącz blokadę aplikacji"),
                    onClick = onDisableAppLock, modifier = Modifier.fillMaxWidth()
                )
            } else {
                PrimaryButton(tr("Odblokuj"), onClick = onUnlock, modifier = Modifier.fillMaxWidth(),
                    icon = G.LOCK)
            }
        }
        // SOS zajmuje resztę ekranu pod banerem i działa bez odblokowania.
        Column(Modifier.weight(1f)) {
            // The compass callback (onCompass) is an empty lambda, so nothing reachable from this
            // SOS view can leave the lock screen for the compass.
            SosScreen(
                state = state,
                sharingEnabled = prefsState.sosLocation,
                onShareLocation = { v ->
                    prefs.update { it.copy(sosLocation = v) }
                },
                onSend = controller::sendSos,
                onUpdateLocation = controller::updateSosLocation,
                onSharing = controller::setSosSharing,
                onCancel = controller::cancelSos,
                onDone = controller::dismissMySos,
                onSeen = controller::markSosSeen,
                onCompass = {},
                locked = true
            )
        }
    }
}
