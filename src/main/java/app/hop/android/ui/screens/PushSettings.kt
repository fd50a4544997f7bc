/*
 * Renders the push-notification settings row and a card offering to turn push on. PushRows
 * combines the manager's flags, the stored preferences and the relay grid state into availability
 * flags. It passes them to PushPolicy.blocker, then shows a toggle plus an optional caption picked
 * from the first matching blocker or status case. PushOfferCard only forwards the user's answer to
 * PushManager.answerOffer. Besides remembered click lambdas, neither composable holds state, so
 * any change comes back through new manager, prefs or grid values.
 */
package app.hop.android.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.hop.android.InternetMode
import app.hop.android.UiPrefs
import app.hop.android.i18n.tr
import app.hop.android.model.GridUi
import app.hop.android.push.PushManager
import app.hop.android.push.PushPolicy
import app.hop.android.ui.components.BlockNoteToggle
import app.hop.android.ui.components.G
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

/** Push on this phone — shown only when push is configured.
 *  Caption carries the reason when blocked. */
@Composable
fun PushRows(grid: GridUi, prefs: UiPrefs, manager: PushManager) {
    // Nothing is emitted when push isn't configured, so the configured argument passed to the
    // blocker is always true past this point.
    if (!manager.configured) return
    val c = Hop.c
    val context = LocalContext.current
    // Push counts as available only when the manager reports it and the internet mode is ALWAYS.
    // For example, an available manager with any other mode gives available=false, which disables
    // the toggle and shows it off even if pushEnabled is stored as true.
    val alwaysOnInternet = prefs.internetMode == InternetMode.ALWAYS
    val available = manager.available && alwaysOnInternet
    val on = prefs.pushEnabled && available
    val blocker = PushPolicy.blocker(
        configured = manager.configured,
        playServices = manager.playServices,
        pushEnabled = prefs.pushEnabled,
        alwaysOnInternet = alwaysOnInternet,
        relayConnected = grid.connected,
        relayPushTransport = grid.relayOffersPush,
    )
    // Notifications could still be switched off at the OS level.
    val osBlocked = Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    // The callback is remembered per manager so recomposition doesn't hand the toggle a new lambda
    // each time. The toggle writes through manager.setEnabled rather than changing prefs directly.
    BlockNoteToggle(
        icon = G.CHATS,
        title = tr("Powiadomienia push"),
        subtitle = tr("Budzi HOP, gdy czeka wiadomość — bez nadawcy i treści."),
        checked = on,
        onChange = remember(manager) { { value: Boolean -> manager.setEnabled(value) } },
        enabled = available,
    )
    // Cases are checked in order, so the three policy blockers take precedence over the OS
    // permission case, and the enabled confirmation appears only when the permission is granted.
    // The OS check applies only on API 33 and later, where POST_NOTIFICATIONS is a runtime
    // permission. Any other blocker value falls through to the on-state checks. The warning flag
    // selects the amber caption colour instead of the tertiary one.
    val (reason, warning) = when {
        blocker == PushPolicy.Blocker.NO_PLAY_SERVICES -> tr(
            "Ten telefon nie ma usług Google Play, przez które działają powiadomienia push. " +
                "HOP odbiera wtedy przez internet, gdy działa w tle (Ty → „Działaj w tle”).",
        ) to true
        blocker == PushPolicy.Blocker.INTERNET_NOT_ALWAYS -> tr("Dostępne, gdy internet jest zawsze włączony.") to false
        blocker == PushPolicy.Blocker.RELAY_WITHOUT_PUSH -> tr(
            "Twój przekaźnik nie obsługuje jeszcze powiadomień na Androidzie — " +
                "wiadomości dotrą, gdy HOP się połączy.",
        ) to true
        on && osBlocked -> tr(
            "Powiadomienia HOP są wyłączone w ustawieniach telefonu — " +
                "wiadomości zostaną pobrane, ale bez powiadomienia.",
        ) to true
        on && grid.relayOffersPush -> tr("Włączone: przekaźnik obudzi ten telefon, gdy czeka wiadomość.") to false
        else -> null to false
    }
    // A null reason renders no caption at all, for example when push is off with no matching
    // blocker.
    reason?.let { RowCaption(it, if (warning) c.amber else c.inkTertiary) }
}

/** Card offering to turn on push, with "not now" and "turn on" answers. */
@Composable
fun PushOfferCard(push: PushManager, modifier: Modifier = Modifier) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.m)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surface1, shape)
            .border(1.dp, c.lineHair, shape)
            .padding(Space.s16),
    ) {
        Text(tr("Powiadomienia push"), color = c.inkPrimary, style = Hop.t.bodyStrong)
        Spacer(Modifier.height(4.dp))
        Text(
            tr("Budzić HOP, gdy przez internet przyjdzie wiadomość? Bez nadawcy i treści — zmienisz to w Ty → Internet."),
            color = c.inkSecondary,
            style = Hop.t.bodyS,
        )
        Spacer(Modifier.height(Space.s12))
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s8),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal 1f weights split the row evenly between the two answer buttons, and each
            // answer goes to answerOffer with false or true.
            SecondaryButton(
                label = tr("Nie teraz"),
                onClick = remember(push) { { push.answerOffer(false) } },
                modifier = Modifier.weight(1f),
            )
            PrimaryButton(
                label = tr("Włącz"),
                onClick = remember(push) { { push.answerOffer(true) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
