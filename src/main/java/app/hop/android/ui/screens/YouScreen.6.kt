package app.hop.android.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.hop.android.AppPrefs
import app.hop.android.HopApplication
import app.hop.android.MainActivity
import app.hop.android.UiPrefs
import app.hop.android.i18n.tr
import app.hop.android.lock.AppLockTimer
import app.hop.android.lock.BiometricGate
import app.hop.android.ui.components.BlockToggleRow
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Segmented
import app.hop.android.ui.components.foldSpring
import app.hop.android.ui.theme.Hop

@Composable
private fun AppLockRow(prefs: UiPrefs, prefs1: AppPrefs) {
    val context = LocalContext.current
    // Null when hosted outside MainActivity; the toggle then ignores taps because there is nothing
    // to run the prompt.
    val activity = context as? MainActivity
    // The result is captured only here and on resume, so a screen lock set up in system settings
    // shows once the user comes back.
    var availability by remember { mutableStateOf(BiometricGate.availability(context)) }
    // Re-check availability on resume.
    LifecycleResumeEffect(Unit) {
        availability = BiometricGate.availability(context)
        onPauseOrDispose { }
    }
    // The row stays enabled while the lock is on even without an authenticator, so it can still be
    // turned off.
    val canBiometric = availability == BiometricGate.Availability.AVAILABLE
    Column(
        Modifier
            .fillMaxWidth()
            .animateContentSize(foldSpring()),
    ) {
        // Toggling requires authentication first. Enabling needs an
        // available authenticator; disabling is always allowed, and when
        // the device has no screen lock at all it is switched off without
        // a prompt.
        BlockToggleRow(
            G.LOCK,
            tr("Blokada aplikacji"),
            prefs.appLock,
            onToggle@{ want ->
                if (activity == null) return@onToggle
                if (!canBiometric && want) return@onToggle
                // With no device lock there is nothing to authenticate against, so this is the
                // only path that writes without a prompt.
                if (!want && !BiometricGate.deviceSecure(context)) {
                    prefs1.update { it.copy(appLock = false) }
                } else {
                    activity.authenticate(
                        if (want) tr("Włącz blokadę HOP") else tr("Wyłącz blokadę HOP"),
                        null,
                    ) { ok ->
                        if (ok) {
                            // The setting changes only after a successful prompt; a cancel or
                            // failure leaves it as it was.
                            prefs1.update { it.copy(appLock = want) }
                            (context.applicationContext as HopApplication)
                                .lockTimer
                                .enabledNow()
                        }
                    }
                }
            },
            canBiometric || prefs.appLock,
        )
        if (prefs.appLock) {
            // Grace window: how long the app stays unlocked after leaving
            // it before a return prompts again.
            val choices = AppLockTimer.GRACE_CHOICES_SEC
            // Labels pair with GRACE_CHOICES_SEC by index, so both lists must keep the same order
            // and length.
            val labels = listOf(tr("od razu"), tr("po 1 min"), tr("po 5 min"))
            // A stored value not in the choices gives -1, shown as the first segment; the stored
            // value stays until a tap.
            val idx = choices.indexOf(prefs.lockGraceSec).coerceAtLeast(0)
            val onGrace: (Int) -> Unit = remember(choices, prefs1) {
                { i: Int -> prefs1.update { it.copy(lockGraceSec = choices[i]) } }
            }
            Segmented(
                labels,
                idx,
                onGrace,
                Modifier
                    .padding(start = 60.dp, end = 14.dp, bottom = 12.dp)
                    .fillMaxWidth(),
            )
        } else if (availability == BiometricGate.Availability.NOT_SET_UP) {
            // Device lock isn't configured.
            RowCaption(tr("Najpierw ustaw blokadę ekranu telefonu."))
        } else if (!canBiometric) {
            // Neither biometrics nor a device lock can be used for the app.
            RowCaption(tr("Ten telefon nie obsługuje blokady biometrycznej ani blokady ekranu dla aplikacji."))
        }
    }
}

/**
 * The 60dp start inset matches the grace picker, so captions line up under the toggle row.
 */
@Composable
fun RowCaption(text: String, color: Color = Hop.c.inkSecondary) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = 16.dp, bottom = 12.dp),
        color = color,
        style = Hop.t.bodyS,
    )
}
