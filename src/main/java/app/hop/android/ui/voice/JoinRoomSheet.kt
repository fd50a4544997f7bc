/*
 * Resolves a JoinTarget into the room's name, mode, link, key and join packet. Each value comes
 * from the listed item when there is one, otherwise from the announcement inside a parsed link.
 * Joining requires a packet, no problem, a password for protected rooms and no lockout time left.
 * The button asks for any missing permissions first, and join() runs once they are answered.
 * join() sends the password only for protected rooms, asks rooms to close the user's own room when
 * JoinGuard returns a reason, and then calls onJoined.
 */
package app.hop.android.ui.voice

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.screens.Field
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.JoinError
import app.hop.android.voice.JoinGuard
import app.hop.android.voice.RoomCatalog
import app.hop.android.voice.RoomPhase
import app.hop.android.voice.VoicePermissions
import app.hop.android.voice.VoiceRooms
import app.hop.android.voice.VoiceSessionUi
import app.hop.core.model.toHex
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.RoomCheck
import app.hop.core.voice.RoomLinkProblem
import app.hop.core.voice.RoomPassword

/**
 * Joining a room, listed or given by a link: what the room is, its password, the question whether
 * to close one's own room first ([JoinGuard]) and a lockout countdown after too many wrong
 * passwords. [onJoined] runs once [VoiceRooms.join] has been asked.
 */
@Composable
fun JoinRoomSheet(
    target: JoinTarget,
    rooms: VoiceRooms,
    session: VoiceSessionUi?,
    onDismiss: () -> Unit,
    onJoined: () -> Unit,
) {
    val c = Hop.c
    val context = LocalContext.current
    // Only link targets are parsed; a listed target gives null here.
    val check = remember(target) { (target as? JoinTarget.FromLink)?.let { rooms.parseLink(it.link) } }
    // Recomputed only when the target or the parse result changes.
    val resolved = remember(target, check) {
        when (target) {
            is JoinTarget.Listed -> Resolved(target.item, false)
            is JoinTarget.FromLink -> when (check) {
                is RoomCheck.Valid -> Resolved(null, true, if (check.expired) joinErrorText(JoinError.QR_STALE, null, 0, 0L) else null)
                is RoomCheck.Invalid -> Resolved(null, true, linkProblemText(check.problem))
                // A null parse result is reported the same way as NOT_A_LINK.
                null -> Resolved(null, true, linkProblemText(RoomLinkProblem.NOT_A_LINK))
            }
        }
    }
    val announcement = (check as? RoomCheck.Valid)?.announcement
    val item = resolved.item
    val payload = announcement?.payload
    // Each value below prefers the listed item and falls back to the link. With neither, the name
    // is empty, the mode is broadcast, and link, key and packet are null.
    val name = item?.name ?: payload?.name.orEmpty()
    val mode = item?.mode ?: payload?.mode ?: VoiceRoomPayload.MODE_BROADCAST
    val protectedRoom = item?.passwordProtected ?: payload?.passwordProtected ?: false
    val link = item?.link ?: payload?.let { RoomCatalog.linkOf(it) }
    // The key is built from the host and room id in hex, so it can match session.roomKey in the
    // lockout check below.
    val key = item?.key ?: announcement?.let { RoomCatalog.keyOf(it.host.hex(), it.roomId.toHex()) }
    val packet = item?.packet ?: announcement?.packet?.encode()
    // Keyed on the target, so a new target resets the field, pre-filled with a listed target's
    // known password.
    var password by remember(target) { mutableStateOf((target as? JoinTarget.Listed)?.password.orEmpty()) }
    val closeOwn = JoinGuard.closeBeforeJoin(session)
    // A lockout from the last try on this room counts down before the next one is allowed.
    val failed = (session?.phase as? RoomPhase.Failed)?.takeIf { it.error == JoinError.LOCKED && session?.roomKey == key }
    // The remaining wait is retryAfterMs minus the time since it.at, floored at 0. For example,
    // retryAfterMs 30000 for a failure 12000 ms ago gives 18000. A new LOCKED failure gives a
    // fresh state, which restarts the countdown effect below.
    val lockLeft = remember(failed) {
        mutableLongStateOf(failed?.let { (it.retryAfterMs - (System.currentTimeMillis() - it.at)).coerceAtLeast(0L) } ?: 0L)
    }
    LaunchedEffect(lockLeft) { countDownLock(lockLeft) }
    fun join() {
        // Without a packet, nothing is sent and onJoined is not called.
        val bytes = packet ?: return
        rooms.join(bytes, item, password.takeIf { protectedRoom }, closeOwnRoom = closeOwn != null)
        onJoined()
    }
    // Without a link, no permissions are required and the button joins directly.
    val needed = if (link != null) {
        VoicePermissions.forJoin(Build.VERSION.SDK_INT, mode, link) {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    } else emptyList()
    // join runs after the permission answer whatever was granted.
    val ask = rememberPermissionAsk(needed.toTypedArray()) { join() }
    // For example, a protected room with a blank password, or any time left on the lockout, keeps
    // this false.
    val ready = packet != null && resolved.problem == null && (!protectedRoom || password.isNotBlank()) && lockLeft.value == 0L
    // A listed room picked with its password already known joins straight away.
    LaunchedEffect(target) {
        // Runs once per target with that composition's values. It also requires that no
        // permissions are missing and no own room must be closed, so either question waits for the
        // user's tap.
        if ((target as? JoinTarget.Listed)?.autoJoin == true && ready && needed.isEmpty() && closeOwn == null) join()
    }
    HopSheet(onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s12)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RoomIcon(mode, active = false)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(name.ifEmpty { tr("Pokój głosowy") }, style = Hop.t.title, color = c.inkPrimary)
                    Text(
                        listOfNotNull(modeLabel(mode), link?.let { linkLabel(it, item?.ssid ?: payload?.hotspot?.ssid, resolved.fromQr) }).joinToString(" · "),
                        style = Hop.t.labelS, color = c.inkSecondary,
                    )
                }
                if (protectedRoom) Glyph(G.LOCK, c.inkSecondary, size = 18.dp)
            }
            item?.let { HostLine(it.host, it.hostId) }
            resolved.problem?.let { Text(it, color = c.redText, style = Hop.t.body) }
            // The password field is hidden while the target has a problem, since joining is
            // blocked anyway.
            if (protectedRoom && resolved.problem == null) {
                Field(tr("Hasło pokoju"), password, RoomPassword.MAX_LENGTH) { password = it }
            }
            // The countdown line is shown while lockLeft is above zero, using the same LOCKED text
            // with the remaining milliseconds.
            if (lockLeft.value > 0L) {
                Text(joinErrorText(JoinError.LOCKED, null, 0, lockLeft.value), color = c.amber, style = Hop.t.bodyS)
            }
            closeOwn?.let {
                AmberBand {
                    Column {
                        Text(it.title, color = c.inkPrimary, style = Hop.t.bodyStrong)
                        Text(it.consequence, color = c.inkSecondary, style = Hop.t.body)
                    }
                }
            }
            PrimaryButton(
                if (closeOwn != null) tr("Zamknij swój pokój i dołącz") else tr("Dołącz"),
                { if (needed.isEmpty()) join() else ask.launch() },
                Modifier.fillMaxWidth(),
                enabled = ready,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * NOT_A_LINK and NOT_A_ROOM share one message, as do TOO_LONG and MALFORMED.
 */
private fun linkProblemText(p: RoomLinkProblem): String = when (p) {
    RoomLinkProblem.NOT_A_LINK, RoomLinkProblem.NOT_A_ROOM -> tr("To nie jest kod pokoju HOP.")
    RoomLinkProblem.TOO_LONG, RoomLinkProblem.MALFORMED -> tr("Kod pokoju jest uszkodzony.")
    RoomLinkProblem.BAD_SIGNATURE -> tr("Podpis kodu pokoju się nie zgadza — to może być podróbka.")
    RoomLinkProblem.FROM_FUTURE -> tr("Kod pokoju ma złą datę. Sprawdź zegar telefonu.")
}
