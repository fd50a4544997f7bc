/*
 * Builds the SOS tab in Jetpack Compose from a HopUiState snapshot and local location access, and
 * passes user actions back to the caller through callbacks. SosScreen picks one top panel: SosSent
 * when state.mySos exists, otherwise SosIdle, whose send lambda decides whether the current fix
 * goes out with the alarm. Below that come the SMS section and the received alarms, each drawn by
 * ReceivedAlarm. In locked mode the SMS section is dropped, and LockedReceived lists public alarms
 * while only counting private ones. Local state is limited to a permission tick and the cancel
 * sheet flag, and LocationUi carries location status and actions down to SosIdle, SosSent and
 * LocationStatus.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import app.hop.android.model.LockedAlarms
import app.hop.android.model.SosItem
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.contentDescription
import app.hop.android.model.Author
import app.hop.android.model.timeLabel
import app.hop.android.ui.components.ImpersonationInline
import app.hop.android.ui.components.PartnerMark
import app.hop.android.ui.components.partnerBadgeA11y
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.MutableState
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.HopColors
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import app.hop.android.model.MySos
import app.hop.android.model.MySosStage
import app.hop.android.model.mySosCopy
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.StatusLabel
import app.hop.android.ui.components.gridGreen
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import app.hop.android.location.Fix
import app.hop.android.ui.theme.Radius
import androidx.compose.ui.graphics.Color

internal const val HOLD_MS = 2_000

/** Zakładka SOS: własny alarm, kontakty SMS spoza Hopa i alarmy w pobliżu. */
@Composable
fun SosScreen(
    state: HopUiState,
    sharingEnabled: Boolean,
    onShareLocation: (Boolean) -> Unit,
    onSend: (String?, GeoPoint?, Long?, Boolean) -> Unit,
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
    // ctx has two jobs here: a live system permission check that does not wait for recomposition,
    // and starting the location settings activity.
    val ctx = LocalContext.current
    // Nieprzeczytane alarmy oznaczamy jako zobaczone po wejściu na ekran.
    LaunchedEffect(state.unseenSos) { if (state.unseenSos > 0) onSeen() }
    // Każda odpowiedź na prośbę o uprawnienia odświeża stan dostępu do lokalizacji.
    var permTick by remember { mutableIntStateOf(0) }
    // The grant map in the result is ignored. Bumping permTick is enough, because it is the key
    // that makes rememberLocationAccess read access again.
    val permsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permTick += 1 }
    // hasPerm and locationOn are taken from this snapshot, so they only change when access is
    // recomputed, for example after a permission answer.
    val access by rememberLocationAccess(permTick)
    val hasPerm = access.hasPermission
    val locationOn = access.locationOn

    // Własny fix zbierany tylko przy włączonym udostępnianiu i udzielonym uprawnieniu.
    val fix by rememberOwnFix(sharingEnabled && hasPerm, access)

    // The user's choice is reported first. Only switching on without a system-level permission
    // opens the prompt; switching off never does.
    val requestLocation: (Boolean) -> Unit = { on ->
        onShareLocation(on)
        if (on && !Positioning.hasPermission(ctx)) permsLauncher.launch(LOCATION_PERMISSIONS)
    }
    // Bez uprawnienia prosimy o nie, w przeciwnym razie otwieramy ustawienia lokalizacji.
    val ensureGps: () -> Unit = {
        if (!Positioning.hasPermission(ctx)) permsLauncher.launch(LOCATION_PERMISSIONS)
        else ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
    // The arguments are positional, so their order has to follow LocationUi's constructor, with
    // the two lambdas last.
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
    // Keying on hasPerm and the sharing flag means a permission granted after sending restarts
    // sharing without another tap. A cancelled alarm is never resumed, and when sharing is false
    // nothing is called, not even onSharing(false).
    LaunchedEffect(hasPerm, mine?.sharing) {
        if (hasPerm && mine?.sharing == true && mine.cancelledAtSec == null) onSharing(true)
    }

    // One vertical scroll covers every section, so the SMS list and the received alarms scroll
    // together with the top panel.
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

        // Only the presence of mySos chooses the panel. A cancelled alarm still shows SosSent,
        // with its Gotowe button, until the caller clears it.
        if (mine != null) {
            SosSent(mine, state, ui, onUpdateLocation, onSharing, onCancel, onDone)
        } else {
            // While locked, SosIdle gets null instead of onLocked. Example: txt "   " with sharing
            // on, permission granted and a fix sends onSend(null, fix.point, fix.atMs, true); with
            // sharing off it sends onSend(null, null, null, false).
            SosIdle(state, ui, if (locked) null else onLocked) { txt ->
                // Bez własnego fixa SOS idzie od razu, a pozycja dojdzie później.
                // The permission is checked again against the system here because hasPerm is
                // remembered state and can lag behind a revoke. The fix's own timestamp is sent
                // with its point.
                val share = sharingEnabled && hasPerm && Positioning.hasPermission(ctx)
                // A missing fix yields a null point and time while share can still be true, which
                // is the send-now, position-later case.
                val f = if (share) fix else null
                onSend(txt.ifBlank { null }, f?.point, f?.atMs, share)
            }
        }

        Hairline(Modifier.padding(top = Space.s24))
        Spacer(Modifier.height(Space.s16))

        // Poza Hopem: SMS do zapisanych kontaktów z treścią alarmu.
        if (!locked) {
            // The text builder is a lambda, so it reads mySos and the fix when it is invoked, not
            // when it is composed. Point and time fall back separately. With no alarm sent but a
            // fix available, both come from the fix. With an alarm whose location is set but whose
            // locatedAtMs is null, the time comes from the fix.
            OutsideHop(
                smsContacts,
                onSmsAdd,
                onSmsRemove,
                {
                    val m = state.mySos
                    val point = m?.location ?: fix?.point
                    sosSmsText(m?.text, point, m?.locatedAtMs ?: fix?.atMs, null)
                },
            )
        }

        Spacer(Modifier.height(Space.s16))

        // Locked mode takes precedence over the normal list, and LockedReceived draws nothing at
        // all when there is nothing to show.
        if (locked) {
            LockedReceived(state.sosReceived)
        } else if (state.sosReceived.isNotEmpty()) {
            Hairline()
            // Liczymy tylko alarmy, które nie zostały odwołane.
            val active = state.sosReceived.count { !it.cancelled }
            // The count skips cancelled alarms, but the loop below lists them all: three received
            // with one cancelled gives a heading of (2) over three rows.
            SectionLabel(
                tr("Alarmy w pobliżu ({0})", active),
                Modifier.padding(start = Space.margin, top = Space.s16, bottom = 4.dp),
            )
            for (item in state.sosReceived) {
                // Normal rows get the full contact details and a compass button keyed by the
                // sender's node.
                ReceivedAlarm(item, item.author, true) { onCompass(item.senderNode) }
            }
        }

        Spacer(Modifier.height(Space.s32))
    }
}

/** Received alarms while locked: public ones are listed, private ones only counted. */
@Composable
private fun LockedReceived(list: List<SosItem>) {
    val c = Hop.c
    // LockedAlarms is rebuilt only when the list changes, not on every recomposition.
    val alarms = remember(list) { LockedAlarms(list) }
    // With no alarms there is no hairline and no heading either.
    if (alarms.isEmpty) return
    Hairline()
    SectionLabel(
        tr("Alarmy w pobliżu ({0})", alarms.count),
        Modifier.padding(start = Space.margin, top = Space.s16, bottom = 4.dp),
    )
    for (item in alarms.publicAlarms) {
        // These rows pass contactExactly false and no compass callback, and take their author from
        // LockedAlarms.shownAuthor instead of item.author.
        ReceivedAlarm(item, LockedAlarms.shownAuthor(item), false, null)
    }
    if (alarms.privateCount > 0) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.margin, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Glyph(G.ALARM, c.red, size = 20.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                tr("Kontakt potrzebuje pomocy ({0}). Odblokuj, aby zobaczyć.", alarms.privateCount),
                color = c.inkPrimary,
                style = Hop.t.bodyStrong,
            )
        }
    }
    Text(
        tr("Odblokuj, aby zobaczyć kierunek i odległość."),
        modifier = Modifier.padding(horizontal = Space.margin, vertical = 4.dp),
        color = c.inkTertiary,
        style = Hop.t.labelS,
    )
}

/**
 * Draws one received alarm row: glyph, author, trust lines, message, a meta line and, when
 * possible, a compass chip. contactExactly gates the partner mark, the impersonation notice, the
 * verified label and the warning, while author.unverifiedLine is shown either way. Cancelled
 * alarms stay in the list but are drawn in muted colours.
 */
@Composable
private fun ReceivedAlarm(
  item: SosItem,
  author: Author,
  contactExactly: Boolean,
  onOpenCompass: (() -> Unit)?,
) {
  val c = Hop.c
  Row(
    verticalAlignment = Alignment.Top,
    modifier =
      Modifier.fillMaxWidth()
        .padding(horizontal = Space.margin, vertical = 12.dp),
  ) {
    Glyph(G.ALARM, if (item.cancelled) c.inkTertiary else c.red, size = 20.dp)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          author.shown,
          style = Hop.t.bodyStrong,
          color = if (item.cancelled) c.inkSecondary else c.inkPrimary,
        )
        if (contactExactly && author.partner != null) {
          Spacer(Modifier.width(6.dp))
          Box(
            Modifier.semantics { contentDescription = partnerBadgeA11y() },
            contentAlignment = Alignment.TopStart,
          ) {
            PartnerMark(14.dp)
          }
        }
      }
      if (contactExactly && author.notPartner) {
        ImpersonationInline()
      }
      if (contactExactly && author.verified) {
        Text(tr("zweryfikowany kontakt"), style = Hop.t.labelS, color = c.cyan)
      }
      author.unverifiedLine?.let { Text(it, style = Hop.t.dataMono, color = c.amber) }
      if (contactExactly)
        author.warning?.let { Text(it, style = Hop.t.labelS, color = c.red) }
      item.text?.let { Text("„$it”", style = Hop.t.body, color = c.inkPrimary) }
      // Example: three hops, a position update and a cancel give "time · 3 hop od Ciebie · pozycja
      // z time · ODWOŁANY", and a single hop reads "bezpośrednio" instead. atSec and updatedAtSec
      // go straight to timeLabel, which is fed seconds.
      Text(
        timeLabel(item.atSec) + " · " +
          (if (item.hops == 1) tr("bezpośrednio") else tr("{0} hop od Ciebie", item.hops)) +
          (item.updatedAtSec?.let { tr(" · pozycja z {0}", timeLabel(it)) } ?: "") +
          (if (item.cancelled) tr(" · ODWOŁANY") else ""),
        style = Hop.t.labelS,
        color = c.inkTertiary,
      )
      // Kompas — także po skasowaniu.
      item.location?.let {
        // The chip needs both a location and a callback, so locked rows never show it. A cancelled
        // alarm keeps the chip in a muted tint.
        if (onOpenCompass != null) {
          Spacer(Modifier.height(10.dp))
          CompassChip(if (item.cancelled) c.inkSecondary else c.red, onOpenCompass)
        }
      }
    }
  }
}

/** Confirmation panel shown until the user cancels or sends the SOS. */
@Composable
private fun SosIdleContent(
    colors: HopColors,
    onSend: (String?) -> Unit,
    message: MutableState<String>,
    confirming: MutableState<Boolean>,
) {
    Text(
        tr("Wysłać SOS do wszystkich w pobli\u017cu?"),
        style = Hop.t.title, color = colors.inkPrimary,
    )
    Spacer(Modifier.height(Space.s16))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        SecondaryButton(tr("Anuluj"), { confirming setFlag false }, Modifier.weight(1f))
        // The message is read at tap time, so text typed after composition is what gets sent. The
        // flag is cleared before onSend runs.
        PrimaryButton(tr("Wy\u015blij SOS"), {
            confirming setFlag false
            // A blank message is sent as no message at all
            onSend(message.textOf().ifBlank { null })
        }, Modifier.weight(1f))
    }
}

/**
 * These helpers let SosIdleContent write the confirming flag and read the message.
 */
private infix fun MutableState<Boolean>.setFlag(v: Boolean) { value = v }
private fun MutableState<String>.textOf() = value

/**
 * Shows the user's own alarm. mySosCopy turns the alarm and the grid connection state into a stage
 * plus the texts shown here, and the stage drives the colours, the live region and the reach
 * count. Below these come the hop ladder, the message, and a location sharing row while the alarm
 * is live. The panel ends with either a cancel button that opens a confirmation sheet or, once the
 * alarm is cancelled, a Gotowe button.
 */
@Composable
private fun SosSent(
    sos: MySos,
    state: HopUiState,
    locationUi: LocationUi,
    onShareLocation: (GeoPoint, Long) -> Unit,
    onToggleShare: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onGoHome: () -> Unit,
) {
    val c = Hop.c
    // cancelOpen lives only in this composition and resets if SosSent leaves the tree.
    var cancelOpen by remember { mutableStateOf(false) }

    Column(Modifier.padding(horizontal = Space.margin)) {
        Spacer(Modifier.height(Space.s16))
        // The copy is recomputed on every recomposition. CANCELLED uses the muted colour and the
        // expired glyph, QUEUED uses amber, and every other stage uses red.
        val copy = mySosCopy(sos, state.grid.connected)
        when (copy.stage) {
            MySosStage.CANCELLED -> StatusLabel(copy.status, c.inkSecondary, G.EXPIRED)
            MySosStage.QUEUED -> StatusLabel(copy.status, c.amber, G.ALARM)
            else -> StatusLabel(copy.status, c.red, G.ALARM)
        }
        Spacer(Modifier.height(Space.s16))

        // WAITING and QUEUED titles are amber; all other stages use the primary ink.
        val titleColor = when (copy.stage) {
            MySosStage.WAITING, MySosStage.QUEUED -> c.amber
            else -> c.inkPrimary
        }
        // Queued and cancelled titles are announced politely by assistive tech.
        val announce = copy.stage == MySosStage.QUEUED || copy.stage == MySosStage.CANCELLED
        Text(
            copy.title,
            style = Hop.t.display,
            color = titleColor,
            modifier = if (announce) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier,
        )
        val reach = sos.reach
        // The reach count appears only at the REACHED stage and only when reach is known. It gets
        // an explicit content description with the same text.
        if (copy.stage == MySosStage.REACHED && reach != null) {
            Text("$reach ${phones(reach)}", style = Hop.t.displayXl, color = c.inkPrimary,
                modifier = Modifier.semantics { contentDescription = "$reach ${phones(reach)}" })
        }
        copy.explanation?.let { Spacer(Modifier.height(8.dp)); Text(it, style = Hop.t.body, color = c.inkSecondary) }
        Spacer(Modifier.height(Space.s16))

        // The hop ladder — how far the alert has spread.
        if (sos.farthestHops > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The ladder is capped at 8 segments of 22 dp each. Example: farthestHops 3 gives
                // a 66 dp canvas with a 22 dp step and four dots at 0, 22, 44 and 66 dp, clamped
                // into 4..62 dp so the end dots stay inside. The label beside it keeps the real
                // count, so 12 hops draw 8 segments but read 12.
                val maxHops = sos.farthestHops.coerceAtMost(8)
                Canvas(Modifier.width((maxHops * 22).dp).height(12.dp)) {
                    val step = size.width / maxHops
                    drawLine(c.red, Offset(4.dp.toPx(), size.height / 2), Offset(size.width - 4.dp.toPx(), size.height / 2), strokeWidth = 2.dp.toPx())
                    for (i in 0..maxHops) {
                        val x = (i * step).coerceIn(4.dp.toPx(), size.width - 4.dp.toPx())
                        // The first dot is drawn larger than the rest, 4 dp against 3 dp.
                        drawCircle(c.red, radius = if (i == 0) 4.dp.toPx() else 3.dp.toPx(), center = Offset(x, size.height / 2))
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text(tr("Najdalej: {0} hop", sos.farthestHops), style = Hop.t.label, color = c.inkSecondary)
            }
            Spacer(Modifier.height(8.dp))
        }
        sos.text?.let { Text("„$it”", style = Hop.t.bodyL, color = c.inkPrimary); Spacer(Modifier.height(8.dp)) }
        copy.footer?.let { Text(it, style = Hop.t.body, color = c.inkSecondary) }
        copy.contacts?.let { Spacer(Modifier.height(8.dp)); Text(it, style = Hop.t.body, color = gridGreen) }

        // Once the alarm is cancelled, the sharing row and the resend button are hidden.
        if (sos.cancelledAtSec == null) {
            Spacer(Modifier.height(Space.s16))
            // Location sharing row: status text and the sharing toggle.
            Row(verticalAlignment = Alignment.Top) {
                Glyph(G.PIN, if (sos.location != null) c.red else c.inkSecondary, size = 20.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Example: a sent location with locatedAtMs and an accuracy of 12 reads
                    // "Lokalizacja wysłana · time · ±12 m". locatedAtMs is divided by 1000 because
                    // timeLabel takes seconds, and any missing part is simply left out.
                    Text(
                        sos.location?.let {
                            tr("Lokalizacja wysłana") +
                                (sos.locatedAtMs?.let { " · ${timeLabel(it / 1000)}" } ?: "") +
                                (it.accuracyMeters?.let { " · ±$it m" } ?: "")
                        } ?: tr("Lokalizacja nie została wysłana"),
                        style = Hop.t.bodyStrong, color = c.inkPrimary,
                    )
                    // Order matters here. Sharing off wins first. Next comes the fully working
                    // case, which shows the update count once it is above zero. Anything else,
                    // such as a missing permission or fix, falls to LocationStatus with beforeSend
                    // false.
                    when {
                        !sos.sharing -> Text(tr("Włącz, aby odbiorcy widzieli, gdzie jesteś."),
                            style = Hop.t.bodyS, color = c.inkTertiary)
                        locationUi.hasPermission && locationUi.locationOn && locationUi.fix != null ->
                            Text(tr("Aktualizuje się, gdy się przemieszczasz — także przy wygaszonym ekranie.") +
                                if (sos.updatesSent > 0) tr(" Wysłano aktualizacji: {0}.", sos.updatesSent) else "",
                                style = Hop.t.bodyS, color = c.inkSecondary)
                        else -> LocationStatus(locationUi, false)
                    }
                }
                Spacer(Modifier.width(12.dp))
                // The lambda is remembered on both inputs so the toggle gets a stable callback. It
                // calls locationUi.onToggle first and then onToggleShare, so both locationUi and
                // the caller see the switch.
                HopToggle(sos.sharing, remember(onToggleShare, locationUi) {
                    { on: Boolean -> locationUi.onToggle(on); onToggleShare(on) }
                }, tr("Udostępniaj moją lokalizację"))
            }
            // Copying fix into a local lets the condition and the button lambda use it as
            // non-null. Example: locatedAtMs 100_000 and fix.atMs 131_000 differ by 31 s, so the
            // button shows; at 130_000 it does not. With no location sent yet, any fix shows the
            // button.
            val fix = locationUi.fix
            // Offer a manual resend when no location was sent yet or the current fix is more than 30 s newer.
            if (sos.sharing && fix != null && (sos.location == null || fix.atMs - (sos.locatedAtMs ?: 0L) > 30_000)) {
                Spacer(Modifier.height(Space.s12))
                // Keying remember on fix makes the button send the newest position with its own
                // timestamp.
                SecondaryButton(tr("Wyślij aktualną pozycję"), remember(fix, onShareLocation) { { onShareLocation(fix.point, fix.atMs) } },
                    Modifier.fillMaxWidth())
            }
        }

        Spacer(Modifier.height(Space.s24))
        // After a cancel, Gotowe calls onGoHome, which SosScreen wires to onDone.
        if (sos.cancelledAtSec == null) {
            SecondaryButton(tr("Odwołaj SOS"), { cancelOpen = true }, Modifier.fillMaxWidth())
        } else {
            PrimaryButton(tr("Gotowe"), onGoHome, Modifier.fillMaxWidth())
        }
    }

    // The sheet sits outside the padded Column. Dismissing it, confirming or keeping the alarm clears
    // cancelOpen.
    if (cancelOpen) {
        HopSheet({ cancelOpen = false }) {
            Column {
                Text(tr("Odwołać alarm?"), style = Hop.t.title, color = c.inkPrimary)
                Spacer(Modifier.height(8.dp))
                Text(tr("Uratowani nie dotrą w miejsce, gdzie mogą na ciebie czekać. Zrób to tylko, jeśli jesteś bezpieczny."),
                    style = Hop.t.bodyS, color = c.inkSecondary)
                Spacer(Modifier.height(Space.s16))
                // The flag is cleared before onCancel. Otherwise the sheet would stay open over
                // the cancelled panel, since SosSent is still shown while mySos exists.
                PrimaryButton(tr("Odwołaj SOS"), { cancelOpen = false; onCancel() })
                Spacer(Modifier.height(8.dp))
                SecondaryButton(tr("Nie, zostaw aktywny"), { cancelOpen = false })
            }
        }
    }
}

// Confirmation asked before a sent SOS is called off. Either answer closes it by
// clearing [confirming]; only the cancel button calls [onCancel].
@Composable
private fun SosSentContent(c: HopColors, onCancel: () -> Unit, confirming: MutableState<Boolean>) {
    Text(tr("Odwołać SOS?"), color = c.inkPrimary, style = Hop.t.title)
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Wszyscy, do których dotarł alarm, zobaczą, że został odwołany."),
        color = c.inkSecondary,
        style = Hop.t.body,
    )
    Spacer(Modifier.height(Space.s16))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton(
            label = tr("Nie"),
            onClick = { confirming.value = false },
            modifier = Modifier.weight(1f),
        )
        PrimaryButton(
            label = tr("Odwołaj SOS"),
            onClick = { confirming.value = false; onCancel() },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A status line saying where the location fix stands: not permitted, turned off,
 * still searching, or fixed. When the user can act on it, a button calling
 * [LocationUi.onFix] is shown beside the text.
 */
@Composable
internal fun LocationStatus(ui: LocationUi, beforeSend: Boolean) {
    val c = Hop.c
    val fix: Fix? = ui.fix
    // The branches are checked in order, so a missing permission hides every other state. With no
    // permission and location off, the line asks for permission first, and only after that asks to
    // turn location on. Both of those cases show a button that calls ui.onFix, while the searching
    // and fixed states show none.
    val (text, color, actionLabel) = when {
        !ui.hasPermission -> Triple(
            tr("Brak zgody na lokalizację."), c.amber, tr("Zezwól"),
        )
        !ui.locationOn -> Triple(
            tr("Lokalizacja w telefonie jest wyłączona."), c.amber, tr("Włącz"),
        )
        // beforeSend only changes the searching text. Before sending, it urges sending at once;
        // after sending, it promises to send the position later.
        fix == null -> Triple(
            if (beforeSend) tr(
                "Szukam GPS… Wyślij SOS od razu — pozycja dojdzie później.",
            ) else tr(
                "Szukam GPS… Wyślę pozycję, gdy ją ustalę.",
            ),
            c.inkSecondary, null,
        )
        else -> {
            // Accuracy is appended only when the point carries it, e.g. 8 gives " · dokładność ±8
            // m".
            val acc = fix.point.accuracyMeters?.let { tr(" · dokładność ±{0} m", it) } ?: ""
            Triple(tr("Pozycja ustalona") + acc, c.inkSecondary, null)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Polite live region: the status changes while the screen is open.
        Text(
            text,
            color = color,
            style = Hop.t.bodyS,
            modifier = Modifier.weight(1f).semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
        if (actionLabel != null) {
            Spacer(Modifier.width(8.dp))
            // The action is a bordered box made clickable with the button role and rounded
            // corners, clipped so the ripple follows the shape.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Radius.s))
                    .border(c.hairline, c.lineStrong, RoundedCornerShape(Radius.s))
                    .clickable(role = Role.Button, onClick = ui.onFix)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) { Text(actionLabel, color = c.inkPrimary, style = Hop.t.label) }
        }
    }
}

// Tinted, clickable chip that opens the direction and distance view.
@Composable
private fun CompassChip(color: Color, onClick: () -> Unit) {
    // The chip is tinted with the given colour at 14% alpha: ReceivedAlarm passes red for live
    // alarms and a muted colour for cancelled ones. The visible label also serves as the click
    // label announced by accessibility services.
    val c = Hop.c
    Row(
        Modifier
            .clip(RoundedCornerShape(Radius.s))
            .background(color.copy(alpha = 0.14f))
            .clickable(
                onClickLabel = tr("Pokaż kierunek i odległość"),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(G.COMPASS, color, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(tr("Pokaż kierunek i odległość"), color = c.inkPrimary, style = Hop.t.label)
    }
}
