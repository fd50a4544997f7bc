/*
 * Builds the room-creation form around a single RoomDraft state that every field edits by copying
 * it. The draft is checked with RoomDrafts.problems on each recomposition, and the create button
 * is enabled only when there are no problems, no creation is running and rooms.supported holds. A
 * tap asks VoicePermissions.forCreate which permissions are still missing. If none are, start()
 * runs at once; otherwise the permission launcher runs, and start() follows its result whatever
 * was granted. start() sets step to OPENING and calls rooms.create, whose onStep moves step on and
 * whose onResult clears step, stores the problem and calls notifyCreated only on success.
 */
package app.hop.android.ui.voice

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.Segmented
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.screens.Field
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.CreateSheet
import app.hop.android.voice.DraftProblem
import app.hop.android.voice.LinkChoice
import app.hop.android.voice.RoomDraft
import app.hop.android.voice.RoomDrafts
import app.hop.android.voice.VoicePermissions
import app.hop.android.voice.VoiceRooms
import app.hop.android.voice.wifi.LocalAddresses
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.RoomPassword

/**
 * The create-room sheet: name, mode, headcount, password, language, description, location and
 * network, then [VoiceRooms.create] after the permissions the draft needs. [onCreated] runs once
 * the room is open.
 */
@Composable
fun CreateRoomSheet(rooms: VoiceRooms, onDismiss: () -> Unit, onCreated: () -> Unit) {
    val c = Hop.c
    val context = LocalContext.current
    // Every field reads from this draft and writes a new copy of it, so Compose sees a fresh value
    // on each edit. Picking a recent draft replaces it whole.
    var draft by remember { mutableStateOf(RoomDraft()) }
    // Non-null while a creation is running: it disables the button and drives the status text and
    // the bar. It is set to OPENING before rooms.create is called and back to null in onResult.
    var step by remember { mutableStateOf<VoiceRooms.CreateStep?>(null) }
    // The last failure reported by rooms.create; start() clears it before each new attempt.
    var problem by remember { mutableStateOf<VoiceRooms.CreateProblem?>(null) }
    // Read once for the lifetime of this sheet, not on every recomposition.
    val recent = remember { rooms.recentDrafts() }
    // animateCreateButton drives both values. width.value is used as the bar's width in dp and
    // tint.value as its alpha.
    val width = remember { Animatable(0f) }
    val tint = remember { Animatable(0f) }
    // The default name comes from the own card once it has been read.
    LaunchedEffect(Unit) {
        val name = rooms.ownName()
        // The name is filled only if it is still empty when ownName returns, so a name the user
        // typed in the meantime is not overwritten.
        if (draft.name.isEmpty()) draft = draft.copy(name = CreateSheet.defaultName(name, I18n.lang))
    }
    // Keyed on whether a step exists, not on the step itself. The animation starts when creation
    // begins and is not restarted by each onStep update. When step returns to null, the running
    // effect is cancelled and nothing new starts.
    LaunchedEffect(step != null) { if (step != null) animateCreateButton(width, tint) }
    // LocalAddresses.onWifi is read when start() runs, so the payload reflects the network at the
    // moment of creation rather than when the sheet opened.
    fun start() {
        problem = null
        step = VoiceRooms.CreateStep.OPENING
        rooms.create(
            CreateSheet.forCreate(draft, LocalAddresses.onWifi(context)),
            onStep = { step = it },
            onResult = { p ->
                step = null
                problem = p
                if (p == null) notifyCreated(onCreated)
            },
        )
    }
    // The grant result is not inspected: the asked permissions are recorded and creation starts
    // either way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        markPermissionsAsked(context, result.keys)
        start()
    }
    // Recomputed on every recomposition, so the warnings and the button state follow each
    // keystroke.
    val problems = RoomDrafts.problems(draft)
    HopSheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Space.s12)) {
            Text(tr("Utwórz pokój"), style = Hop.t.title, color = c.inkPrimary)
            if (recent.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    recent.forEach { r -> TextAction(r.name, { draft = r }) }
                }
            }
            // The input cap is NAME_MAX + 8, so a name can run up to 8 characters past NAME_MAX
            // and the counter below can show a count above the maximum.
            Field(tr("Nazwa pokoju"), draft.name, RoomDrafts.NAME_MAX + 8) { draft = draft.copy(name = it) }
            // The counter appears only from NAME_AMBER_FROM trimmed characters and counts the
            // trimmed name, so outer spaces are not counted. It stays amber until NAME_TOO_LONG is
            // among the problems, then turns red.
            if (draft.name.trim().length >= RoomDrafts.NAME_AMBER_FROM) {
                Text(tr("{0}/{1} znaków", draft.name.trim().length, RoomDrafts.NAME_MAX),
                    color = if (DraftProblem.NAME_TOO_LONG in problems) c.redText else c.amber, style = Hop.t.labelS)
            }
            // draft.mode is used directly as the selected index, and the tapped index goes
            // straight into withMode. The order of this list must therefore match the numeric
            // values of the two mode constants.
            Segmented(listOf(modeLabel(VoiceRoomPayload.MODE_BROADCAST), modeLabel(VoiceRoomPayload.MODE_PTT)), draft.mode, { draft = RoomDrafts.withMode(draft, it) })
            val options = RoomDrafts.maxOptions(draft.mode)
            Text(tr("Najwięcej osób"), style = Hop.t.label, color = c.inkSecondary)
            // If maxPeople is not among the options for the current mode, indexOf gives -1, which
            // is coerced to 0. The first option then shows as selected, while the draft keeps its
            // old value until a segment is tapped.
            Segmented(options.map { it.toString() }, options.indexOf(draft.maxPeople).coerceAtLeast(0), { draft = draft.copy(maxPeople = options[it]) })
            // Switching the password off changes only passwordOn; any typed password stays in the
            // draft.
            ToggleLine(tr("Hasło"), draft.passwordOn) { draft = draft.copy(passwordOn = it) }
            if (draft.passwordOn) {
                Field(tr("Hasło pokoju"), draft.password, RoomPassword.MAX_LENGTH) { draft = draft.copy(password = it) }
                TextAction(tr("Wylosuj hasło"), { draft = draft.copy(password = RoomDrafts.generatePassword(SystemRandom)) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each language field takes at most 3 characters. Clearing a field stores null,
                // not an empty string.
                Box(Modifier.weight(1f)) { Field(tr("Język"), draft.languageFrom.orEmpty(), 3) { draft = draft.copy(languageFrom = it.ifEmpty { null }) } }
                Box(Modifier.weight(1f)) { Field(tr("Tłumaczenie na"), draft.languageTo.orEmpty(), 3) { draft = draft.copy(languageTo = it.ifEmpty { null }) } }
            }
            // The description may run up to 20 characters past DESCRIPTION_MAX.
            Field(tr("Opis (nieobowiązkowy)"), draft.description, RoomDrafts.DESCRIPTION_MAX + 20) { draft = draft.copy(description = it) }
            ToggleLine(tr("Pokazuj kierunek do mnie"), draft.shareLocation) { draft = draft.copy(shareLocation = it) }
            Text(tr("Sieć"), style = Hop.t.label, color = c.inkSecondary)
            // The selected segment comes from indexOf(draft.link) in this list, and a tap maps
            // back through it. Its order must match the three labels below.
            val links = listOf(LinkChoice.AUTO, LinkChoice.HOTSPOT, LinkChoice.SHARED)
            Segmented(
                listOf(tr("Automatycznie"), tr("Wi‑Fi pokoju"), tr("Wspólna sieć")),
                links.indexOf(draft.link), { draft = draft.copy(link = links[it]) },
            )
            // Compares the resolved choice rather than draft.link itself, so any selection that
            // resolves to HOTSPOT shows this toggle.
            if (draft.link.resolved() == LinkChoice.HOTSPOT) {
                ToggleLine(tr("Pokazuj sieć pokoju w „W pobliżu”"), draft.hotspotInNearby) { draft = draft.copy(hotspotInNearby = it) }
            }
            // Only the first draft problem is shown, in amber. The failure from the last attempt
            // follows it in red.
            problems.firstOrNull()?.let { Text(draftProblemText(it), color = c.amber, style = Hop.t.bodyS) }
            problem?.let { Text(createProblemText(it), color = c.redText, style = Hop.t.bodyS) }
            step?.let {
                // Only the HOTSPOT step has its own text; every other step shows the generic
                // opening line.
                Text(if (it == VoiceRooms.CreateStep.HOTSPOT) tr("Uruchamiam sieć Wi‑Fi pokoju…") else tr("Otwieram pokój…"),
                    color = c.inkSecondary, style = Hop.t.bodyS)
                Box(Modifier.width(width.value.dp).height(4.dp).background(c.cyan.copy(alpha = tint.value)))
            }
            PrimaryButton(
                tr("Utwórz pokój"),
                {
                    // The check runs at tap time against the current SDK level and draft, so
                    // grants or revocations made since the sheet opened are taken into account.
                    val missing = VoicePermissions.forCreate(Build.VERSION.SDK_INT, draft) {
                        context.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    }
                    if (missing.isEmpty()) start() else launcher.launch(missing.toTypedArray())
                },
                Modifier.fillMaxWidth(),
                enabled = problems.isEmpty() && step == null && rooms.supported,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * One label and toggle row; the label also goes to HopToggle.
 */
@Composable
private fun ToggleLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Hop.c.inkPrimary, style = Hop.t.body)
        HopToggle(checked, onChange, label)
    }
}

/**
 * An exhaustive when with no else, so every new DraftProblem needs its own line here before the
 * code compiles.
 */
private fun draftProblemText(p: DraftProblem): String = when (p) {
    DraftProblem.NAME_EMPTY -> tr("Nadaj pokojowi nazwę.")
    DraftProblem.NAME_TOO_LONG -> tr("Nazwa może mieć najwyżej {0} znaków.", RoomDrafts.NAME_MAX)
    DraftProblem.PASSWORD_SHORT -> tr("Hasło musi mieć co najmniej {0} znaki.", RoomDrafts.PASSWORD_MIN)
    DraftProblem.PASSWORD_TOO_LONG -> tr("Hasło jest za długie.")
    DraftProblem.DESCRIPTION_TOO_LONG -> tr("Opis może mieć najwyżej {0} znaków.", RoomDrafts.DESCRIPTION_MAX)
    DraftProblem.LANGUAGE -> tr("Język to dwie albo trzy litery, np. PL albo EN.")
}

/**
 * Exhaustive in the same way. OLD_ANDROID fills in the device's release string from
 * Build.VERSION.RELEASE.
 */
private fun createProblemText(p: VoiceRooms.CreateProblem): String = when (p) {
    VoiceRooms.CreateProblem.OLD_ANDROID -> tr("Pokoje głosowe działają od Androida 10. Ten telefon ma Androida {0}.", Build.VERSION.RELEASE)
    VoiceRooms.CreateProblem.NOT_READY -> tr("HOP jeszcze się uruchamia. Spróbuj za chwilę.")
    VoiceRooms.CreateProblem.HOTSPOT -> tr("Nie udało się uruchomić sieci Wi‑Fi pokoju. Spróbuj wspólnej sieci Wi‑Fi.")
    VoiceRooms.CreateProblem.HOTSPOT_PERMISSION -> tr("Sieć Wi‑Fi pokoju potrzebuje dostępu do urządzeń Wi‑Fi w pobliżu.")
    VoiceRooms.CreateProblem.NO_WIFI -> tr("Połącz się z siecią Wi‑Fi albo wybierz „Wi‑Fi pokoju”.")
    VoiceRooms.CreateProblem.ANNOUNCE -> tr("Nie udało się ogłosić pokoju.")
    VoiceRooms.CreateProblem.ALREADY_HOSTING -> tr("Prowadzisz już pokój.")
}
