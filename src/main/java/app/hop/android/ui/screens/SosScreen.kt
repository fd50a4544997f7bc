package app.hop.android.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.SmsContact
import app.hop.android.i18n.tr
import app.hop.android.location.Positioning
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.model.GeoPoint

private const val HOLD_MS = 2_000

/** Zakładka SOS: własny alarm, kontakty SMS spoza Hopa i alarmy w pobliżu. */
@Composable
fun SosScreen(
    state: HopUiState,
    sharingEnabled: Boolean,
    onShareLocation: (Boolean) -> Unit,
    onSend: (String, GeoPoint, Long, Boolean) -> Unit,
    onUpdateLocation: (GeoPoint, Long) -> Unit,
    onSharing: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    onSeen: () -> Unit,
    onCompass: (String) -> Unit,
    smsContacts: List<SmsContact> = emptyList(),
    onSmsAdd: (SmsContact) -> Unit = {},
    onSmsRemove: (SmsContact) -> Unit = {},
    locked: Boolean = false,
    onLocked: (Boolean) -> Unit = {},
) {
    val c = Hop.c
    val ctx = LocalContext.current
    // Nieprzeczytane alarmy oznaczamy jako zobaczone po wejściu na ekran.
    LaunchedEffect(state.unseenSos) { if (state.unseenSos > 0) onSeen() }
    // Każda odpowiedź na prośbę o uprawnienia odświeża stan dostępu do lokalizacji.
    var permTick by remember { mutableIntStateOf(0) }
    val permsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permTick += 1 }
    val access by rememberLocationAccess(permTick)
    val hasPerm = access.hasPermission
    val locationOn = access.locationOn

    // Własny fix zbierany tylko przy włączonym udostępnianiu i udzielonym uprawnieniu.
    val fix by rememberOwnFix(sharingEnabled && hasPerm, access)

    val requestLocation: (Boolean) -> Unit = { on ->
        onShareLocation(on)
        if (on && !Positioning.hasPermission(ctx)) permsLauncher.launch(LOCATION_PERMISSIONS)
    }
    // Bez uprawnienia prosimy o nie, w przeciwnym razie otwieramy ustawienia lokalizacji.
    val ensureGps: () -> Unit = {
        if (!Positioning.hasPermission(ctx)) permsLauncher.launch(LOCATION_PERMISSIONS)
        else ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
    val ui = LocationUi(
        sharingEnabled,
        hasPerm,
        locationOn,
        fix,
        requestLocation,
        ensureGps,
    )

    // Wznawia udostępnianie aktywnego, nieodwołanego własnego alarmu, gdy jest uprawnienie.
    val mine = state.mySos
    LaunchedEffect(hasPerm, mine?.sharing) {
        // Both conditions short-circuit, so mine is non-null when cancelledAtSec is read. The
        // effect reruns only when hasPerm or the sharing flag changes, not when the alarm is
        // cancelled.
        if (hasPerm && mine?.sharing == true && mine.cancelledAtSec == null) onSharing(true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.alarmDeep)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "SOS",
            color = c.inkPrimary,
            style = Hop.t.titleL,
            modifier = Modifier.padding(start = Space.margin, top = Space.s12)
                .semantics { heading() },
        )

        if (mine != null) {
            SosSent(mine, state, ui, onUpdateLocation, onSharing, onCancel, onDone)
        } else {
            // While locked, the lock toggle is passed as null so it cannot be changed from here.
            SosIdle(state, ui, if (locked) null else onLocked) { txt ->
                // Bez własnego fixa nic nie wysyłamy.
                val f = fix ?: return@SosIdle
                // The permission is checked again against the system here because hasPerm is
                // remembered state and can lag behind a revoke. The fix's own timestamp is sent
                // with its point.
                if (sharingEnabled && hasPerm && Positioning.hasPermission(ctx)) onSend(txt, f.point, f.atMs, false)
            }
        }

        Hairline(Modifier.padding(top = Space.s24))
        Spacer(Modifier.height(Space.s16))

        // Poza Hopem: SMS do zapisanych kontaktów z treścią alarmu.
        if (!locked) {
            OutsideHop(
                smsContacts,
                onSmsAdd,
                onSmsRemove,
                {
                    // The alarm is read from state when the text is built, not from the captured
                    // mine. With no alarm sent, the text is null and the own fix supplies both the
                    // point and the time.
                    val m = state.mySos
                    val point = m?.location ?: fix?.point
                    sosSmsText(m?.text, point, m?.locatedAtMs ?: fix?.atMs, null)
                },
            )
        }

        Spacer(Modifier.height(Space.s16))

        // While locked, LockedReceived is shown even when no alarms were received.
        if (locked) {
            LockedReceived(state.sosReceived)
        } else if (state.sosReceived.isNotEmpty()) {
            Hairline()
            // Liczymy tylko alarmy, które nie zostały odwołane.
            val active = state.sosReceived.count { !it.cancelled }
            SectionLabel(
                tr("Alarmy w pobliżu ({0})", active),
                Modifier.padding(start = Space.margin, top = Space.s16, bottom = 4.dp),
            )
            for (item in state.sosReceived) {
                val author = item.author
                ReceivedAlarm(item, author, true) { onCompass(item.id) }
            }
        }

        Spacer(Modifier.height(Space.s32))
    }
}
