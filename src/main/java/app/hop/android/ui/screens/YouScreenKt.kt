/*
 * Builds the You tab and its helper screens from HopUiState, UiPrefs, AppPrefs and HopController.
 * Taps either go to navigation callbacks or set one MutableState<String?> key, and that key picks
 * which bottom sheet the screen shows. Sheets close by clearing the key before they apply a pick
 * through prefs.update or controller.updateSettings. Alongside the row builders the file holds the
 * animated identity ring, an app-lock toggle gated by device authentication, a host:port connect
 * form, enum-to-label mappers, a length-capped text field and a ZXing QR renderer. It also holds
 * the developer diagnostics screen and the blocked-contacts screen.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import app.hop.android.AppPrefs
import app.hop.android.UiPrefs
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.MeshSettings
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockFold
import app.hop.android.ui.components.BlockRow
import app.hop.android.ui.components.BlockToggleRow
import app.hop.android.ui.components.G
import app.hop.android.ui.theme.HopColors
import app.hop.android.update.UpdateCenter
import app.hop.android.update.UpdateUi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.model.StrangerPolicy
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.theme.Radius
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.NodeAvatar
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.hop.android.HopApplication
import app.hop.android.MainActivity
import app.hop.android.lock.AppLockTimer
import app.hop.android.lock.BiometricGate
import app.hop.android.ui.components.Segmented
import app.hop.android.ui.components.foldSpring
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import app.hop.android.InternetMode
import app.hop.android.i18n.I18n
import app.hop.android.real.PeerAddress
import app.hop.android.ui.components.SecondaryButton
import app.hop.mesh.BatteryProfile
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.layout.fillMaxSize
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Hairline
import app.hop.android.voice.wifi.VoiceWifiDiag
import app.hop.android.ui.components.ListRow
import app.hop.android.ui.components.TextAction
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.DisposableEffect
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.RootHeader
import app.hop.android.ui.components.staggerIn

// Key of the sheet currently open on the screen, or null when none is.
private fun currentSelection(selected: MutableState<String?>): String? = selected.value

/**
 * The You tab: identity card, then the network, privacy, app and help blocks built from the row
 * builders below; the diagnostics block only in dev mode. [selected] keys the one open sheet.
 */
@Composable
fun YouScreen(
    state: HopUiState,
    ui: UiPrefs,
    controller: HopController,
    prefs: AppPrefs,
    openBlocked: () -> Unit,
    openDev: () -> Unit,
    onWrite: (String) -> Unit,
    onOpenInternet: () -> Unit = {},
    onOpenPartner: () -> Unit = {},
    onOpenShare: () -> Unit = {},
    onOpenDevTest: () -> Unit = {},
    onOpenUpdates: () -> Unit = {},
    onOpenPage: (YouPage) -> Unit = {},
) {
    val c = Hop.c
    val context = LocalContext.current
    // Read once for the life of this composition through remember. A null versionName, or any
    // exception thrown by the package manager lookup, becomes "?", so the update row never gets an
    // empty label.
    val appVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        }.getOrDefault("?")
    }
    // Snapshot of the mesh settings for this recomposition; the privacy rows, the stranger sheet
    // and the profile editor all read from this same value.
    val settings = state.settings
    // Sheet key shared by the whole screen: "language", "strangers", "profile" or "add", and null
    // when no sheet is open. IdentityCard, privacyRows, appRows and the NFC effect below write it;
    // the when block at the end reads it.
    val selected = remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition. The flag is cleared before the key is set, so
    // a pending NFC request opens the add sheet only once and not again on a later visit.
    LaunchedEffect(Unit) { if (NfcPreview.openSheet) { NfcPreview.openSheet = false; selected.value = "add" } }

    // Remembered so the same value feeds every staggerIn call. Each block passes its own index (0
    // for the identity card up to 6 for the developer block), which orders the entrance.
    val visible = remember { Entrances.first("you") }
    // The scroll position starts from YouScroll.value. The DisposableEffect keyed on this state
    // builds its dispose result from it, so the position is handed on when the screen leaves
    // composition.
    val scroll = rememberScrollState(YouScroll.value)
    DisposableEffect(scroll) { YouScreenScrollDisposeResult(scroll) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RootHeader(tr("Ty"))
        Spacer(Modifier.height(Space.s12))

        IdentityCard(
            state,
            Modifier.staggerIn(0, visible),
            onEdit = { selected.value = "profile" },
            onVerify = { selected.value = "add" },
        )

        // The partner block exists only when partnerAccount is non-null. A paired account shows
        // its displayName (empty text when that is null) in the normal colour; an unpaired one
        // shows the unpaired label in amber.
        state.partnerAccount?.let { pa ->
            Spacer(Modifier.height(Space.s16))
            Block(null, Modifier.staggerIn(1, visible)) {
                BlockRow(G.PARTNER, tr("Konto partnera"),
                    if (pa.paired) pa.displayName ?: "" else tr("niesparowany"),
                    onOpenPartner,
                    subtitleColor = if (pa.paired) c.inkSecondary else c.amber,
                    iconTint = c.partner)
            }
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Połączenia"), Modifier.staggerIn(2, visible)) {
            networkRows(state, settings, ui, onOpenPage, onOpenInternet, c)
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Prywatność"), Modifier.staggerIn(3, visible)) {
            // A paired partner always shows the certificate name, so hiding is locked.
            privacyRows(settings, state.partnerAccount?.paired == true, controller, ui, prefs, onOpenPage, selected)
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Aplikacja"), Modifier.staggerIn(4, visible)) {
            appRows(onOpenShare, ui, onOpenPage, appVersion, onOpenUpdates, c, selected)
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Pomoc i informacje"), Modifier.staggerIn(5, visible)) {
            // Only clears the onboarded flag in AppPrefs, and opens no page from here, so the row
            // hides its chevron.
            BlockRow(G.PLAY, tr("Pokaż wprowadzenie"), null, { prefs.update { it.copy(onboarded = false) } }, showChevron = false)
            BlockDivider()
            BlockRow(G.INFO, tr("O aplikacji"), null, { onOpenPage(YouPage.ABOUT) })
        }
        // The developer block only appears while ui.devMode is on.
        if (ui.devMode) {
            Spacer(Modifier.height(Space.s24))
            Block(tr("Deweloper"), Modifier.staggerIn(6, visible)) {
                diagnosticRows(openDev, state, onOpenDevTest, c, ui, controller)
            }
        }
        Spacer(Modifier.height(Space.s32))
    }

    // selected holds a single key, so at most one sheet is shown. Every dismiss path sets it back
    // to null.
    when (currentSelection(selected)) {
        "language" -> HopSheet({ selected.value = null }) {
            Text(tr("J\u0119zyk"), Modifier.semantics { heading() }, color = c.inkPrimary, style = Hop.t.title)
            Spacer(Modifier.height(Space.s12))
            // "" follows the phone's language.
            (listOf("") + I18n.NAMES.keys).forEach { code ->
                ListRow({ closeAndApply({ prefs.update { p -> p.copy(language = it) } }, selected, code) }) {
                    Text(languageLabel(code), Modifier.weight(1f), style = Hop.t.bodyStrong, color = c.inkPrimary)
                    // The check mark compares the stored language with the row code. When
                    // ui.language is "", the follow-the-phone row carries the mark.
                    if (ui.language == code) Glyph(G.CHECK, c.ice, size = 20.dp)
                }
            }
        }
        "strangers" -> HopSheet({ selected.value = null }) {
            Text(tr("Nieznajomi"), Modifier.semantics { heading() }, color = c.inkPrimary, style = Hop.t.title)
            Spacer(Modifier.height(Space.s12))
            StrangerPolicy.entries.forEach { policy ->
                ListRow({
                    // The policy travels as its enum name and is turned back with valueOf. The
                    // name comes from the same StrangerPolicy.entries, so valueOf cannot fail
                    // here.
                    closeAndApply({ name -> controller.updateSettings { it.copy(strangers = StrangerPolicy.valueOf(name)) } }, selected, policy.name)
                }) { StrangerPolicyOption(policy, settings, c) }
            }
        }
        "profile" -> HopSheet({ selected.value = null }) { ProfileEditor(c, state, settings, controller, selected) }
        // The NFC scan request is consumed once when the sheet opens.
        "add" -> AddVerifySheet(
            state, controller, { selected.value = null }, { onWrite(it); selected.value = null },
            scanning = NfcPreview.startScan.also { NfcPreview.startScan = false },
        )
    }
}

/**
 * Three rows for the connections block. The Internet row's icon is tinted only while
 * state.grid.connected is true, the nearby row takes both its text and its colour from
 * nearbyValue, and the battery subtitle turns amber whenever state.powerNote is non-null.
 */
@Composable
private fun ColumnScope.networkRows(
    state: HopUiState,
    settings: MeshSettings,
    prefs: UiPrefs,
    onPage: (YouPage) -> Unit,
    onInternet: () -> Unit,
    colors: HopColors,
) {
    BlockRow(
        G.GLOBE,
        tr("Internet"),
        internetValue(prefs),
        onInternet,
        iconTint = if (state.grid.connected) colors.cyan else colors.inkPrimary,
    )
    BlockDivider()
    // nearbyValue returns a (text, colour) pair; it is destructured so that the label and its
    // colour come from one decision and cannot disagree.
    val (nearbyValue, nearbyColor) = nearbyValue(state)
    BlockRow(
        G.WIFI,
        tr("Bluetooth i Wi\u2011Fi"),
        nearbyValue,
        { onPage(YouPage.NEARBY) },
        subtitleColor = nearbyColor,
    )
    BlockDivider()
    BlockRow(
        G.BATTERY,
        tr("Bateria"),
        batteryLabel(settings.battery),
        { onPage(YouPage.BATTERY) },
        subtitleColor = if (state.powerNote != null) colors.amber else colors.inkSecondary,
    )
}

/**
 * Privacy rows. hidingLocked forces the hide toggle to read off and disables it, but
 * settings.hidden itself is left as stored. Example: hidden = true with a paired partner shows an
 * unchecked, disabled toggle, and the stored value stays true.
 */
@Composable
private fun ColumnScope.privacyRows(
    settings: MeshSettings,
    hidingLocked: Boolean,
    controller: HopController,
    prefs: UiPrefs,
    appPrefs: AppPrefs,
    onPage: (YouPage) -> Unit,
    selected: MutableState<String?>,
) {
    BlockToggleRow(
        G.EYE,
        tr("Ukryj mnie przed obcymi"),
        settings.hidden && !hidingLocked,
        { hidden -> controller.updateSettings { it.copy(hidden = hidden) } },
        enabled = !hidingLocked,
    )
    // The explanation caption appears only in the locked case, directly under the disabled toggle.
    if (hidingLocked) {
        RowCaption(
            tr("Ukrywanie przed obcymi jest wy\u0142\u0105czone: partner zawsze pokazuje nazw\u0119 z certyfikatu."),
        )
    }
    BlockDivider()
    AppLockRow(prefs, appPrefs)
    BlockDivider()
    BlockRow(
        G.CHATS,
        tr("Nieznajomi"),
        strangerLabel(settings.strangers),
        { selected.value = "strangers" },
    )
    BlockDivider()
    BlockRow(
        G.MORE,
        tr("Wi\u0119cej"),
        null,
        { onPage(YouPage.PRIVACY) },
    )
}

/**
 * App rows. The update row's text and tint follow UpdateCenter.ui, and the language row opens the
 * language sheet through the shared key.
 */
@Composable
private fun ColumnScope.appRows(
    onShare: () -> Unit,
    prefs: UiPrefs,
    onPage: (YouPage) -> Unit,
    versionLabel: String,
    onUpdate: () -> Unit,
    colors: HopColors,
    selected: MutableState<String?>,
) {
    BlockRow(
        G.SHARE,
        tr("Udost\u0119pnij HOP"),
        null,
        onShare,
    )
    BlockDivider()
    BlockRow(
        null,
        tr("J\u0119zyk"),
        languageLabel(prefs.language),
        { selected.value = "language" },
        iconLabel = "Aa",
    )
    BlockDivider()
    BlockRow(
        G.EYE,
        tr("Wygl\u0105d"),
        if (prefs.darkTheme) tr("Ciemny") else tr("Jasny"),
        { onPage(YouPage.APPEARANCE) },
    )
    BlockDivider()
    // collectAsState() without an initial value reads the current value of the StateFlow, so the
    // row shows the current update stage on first draw and recomposes on each change.
    val updateState = UpdateCenter.ui.collectAsState()
    val updateUi = updateState.value
    val updateActive = updateUi.stage != UpdateUi.Stage.NONE
    // Subtitle choice by stage. NONE shows the installed version in the secondary colour. READY
    // and DOWNLOADING have fixed labels. Any other active stage shows "available {name}", or a
    // generic new-version label when availableName is null. Every active stage tints both the
    // subtitle and the icon blue.
    BlockRow(
        G.RESTART,
        tr("Aktualizacje"),
        when {
            !updateActive -> versionLabel
            updateUi.stage == UpdateUi.Stage.READY -> tr("pobrana")
            updateUi.stage == UpdateUi.Stage.DOWNLOADING -> tr("pobieram\u2026")
            else -> updateUi.availableName?.let { tr("dost\u0119pna {0}", it) } ?: tr("nowa wersja")
        },
        onClick = onUpdate,
        subtitleColor = if (updateActive) colors.blue else colors.inkSecondary,
        iconTint = if (updateActive) colors.blue else colors.inkPrimary,
    )
}

/**
 * Rows shown only in dev mode. The test-message row uses devTestSummary for its subtitle and turns
 * cyan while state.devTest is non-null; the last row folds open the ConnectAddress form.
 */
@Composable
private fun ColumnScope.diagnosticRows(
    onDiagnostics: () -> Unit,
    state: HopUiState,
    onTests: () -> Unit,
    colors: HopColors,
    prefs: UiPrefs,
    controller: HopController,
) {
    BlockRow(
        G.MESH_ACTIVE,
        tr("Diagnostyka w\u0119z\u0142a"),
        null,
        onDiagnostics,
    )
    BlockDivider()
    BlockRow(
        G.SEND,
        tr("Wiadomo\u015bci testowe"),
        devTestSummary(state.devTest),
        onTests,
        subtitleColor = if (state.devTest != null) colors.cyan else colors.inkSecondary,
    )
    BlockDivider()
    BlockFold(G.LINK, tr("Po\u0142\u0105cz z adresem (host:port)")) {
        ConnectAddress(state, prefs, controller)
    }
}

// Closes the open sheet, then passes the picked value on.
private fun closeAndApply(onPick: (String) -> Unit, selected: MutableState<String?>, value: String) {
    // The key is cleared before onPick runs, so the sheet is dismissed even if applying the value
    // throws.
    selected.value = null
    onPick(value)
}

// Wiersz wyboru zasady dla nieznajomych; zaznaczona opcja dostaje ptaszek.
@Composable
private fun RowScope.StrangerPolicyOption(policy: StrangerPolicy, settings: MeshSettings, colors: HopColors) {
    // weight(1f) lets the label column take the free width, which leaves room for the trailing
    // check glyph only on the selected policy.
    Column(Modifier.weight(1f)) {
        Text(strangerLabel(policy), color = colors.inkPrimary, style = Hop.t.bodyStrong)
        Text(strangerHint(policy), color = colors.inkSecondary, style = Hop.t.bodyS)
    }
    if (policy == settings.strangers) {
        Glyph(G.CHECK, colors.ice, size = 20.dp)
    }
}

/**
 * Editor shown inside the profile sheet. The three buffers are remembered without keys, so a
 * change in state while the sheet is open does not overwrite what the user is typing; nothing is
 * stored until Save runs.
 */
@Composable
private fun ProfileEditor(colors: HopColors, state: HopUiState, settings: MeshSettings, controller: HopController, editing: MutableState<String?>) {
    // W\u0142asne bufory pisania; do magazynu trafiaj\u0105 dopiero po Zapisz.
    val name = remember { mutableStateOf(state.selfName) }
    // A null status is edited as "", and updateProfile later receives that empty string rather
    // than null.
    val status = remember { mutableStateOf(state.selfStatus ?: "") }
    // Pe\u0142ne imi\u0119 i nazwisko \u2014 opcjonalne, wysy\u0142ane tylko zweryfikowanym znajomym.
    val fullName = remember { mutableStateOf(state.selfFullName ?: "") }
    Text(
        tr("Profil"),
        Modifier.semantics { heading() },
        color = colors.inkPrimary,
        style = Hop.t.title,
    )
    Spacer(Modifier.height(Space.s16))
    // U partnera nazwa idzie z certyfikatu, nie z naszego pola.
    if (state.partnerAccount?.paired == true) {
        Text(tr("Nazwa"), color = colors.inkSecondary, style = Hop.t.label)
        Text(state.selfName, color = colors.inkPrimary, style = Hop.t.bodyL)
        Text(
            tr("Nazwa z certyfikatu. Zmienisz j\u0105 w panelu partnera \u2014 zmiana wymaga akceptacji Appifi."),
            color = colors.inkTertiary, style = Hop.t.bodyS,
        )
    } else {
        // Field ignores any edit longer than 40 characters for the name; status and full name
        // allow 80.
        Field(tr("Nazwa"), name.value, 40) { name.value = it }
    }
    Spacer(Modifier.height(Space.s12))
    Field(tr("Status (opcjonalnie)"), status.value, 80) { status.value = it }
    Spacer(Modifier.height(8.dp))
    // The visibility note follows settings.hidden as it is now, not the value shown on the privacy
    // toggle, so it changes as soon as the setting does.
    Text(
        if (settings.hidden) tr("Ukrywasz si\u0119 przed obcymi: nazw\u0119 i status widz\u0105 tylko znajomi.")
        else tr("Nazwa i status s\u0105 publiczne \u2014 widzi je ka\u017cdy telefon w pobli\u017cu. Mo\u017cesz to zmieni\u0107 w Prywatno\u015bci."),
        color = colors.inkTertiary, style = Hop.t.bodyS,
    )
    Spacer(Modifier.height(Space.s16))
    Field(tr("Imi\u0119 i nazwisko (widoczne tylko dla zweryfikowanych znajomych)"), fullName.value, 80) { fullName.value = it }
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Opcjonalne. Wysy\u0142ane zaszyfrowane tylko osobom, z kt\u00f3rymi zweryfikowali\u015bcie si\u0119 nawzajem kodem QR \u2014 nigdy w publicznej karcie."),
        color = colors.inkTertiary,
        style = Hop.t.bodyS,
    )
    Spacer(Modifier.height(Space.s12))
    Text("ID " + state.selfFingerprint, color = colors.inkSecondary, style = Hop.t.dataMono)
    Spacer(Modifier.height(Space.s16))
    val save = tr("Zapisz")
    // Remembered per controller and state. Through the MutableState objects it reads the buffers
    // at click time, so it always saves the latest text even though it is not rebuilt on each
    // keystroke.
    val saveAction = remember(controller, state) { {
        controller.updateProfile(name.value, status.value)
        // The full name is trimmed and a blank result becomes null. Example: stored "Ann" and
        // field "   " gives null, which differs, so setFullName(null) clears it; field " Ann "
        // gives "Ann", which is equal, so setFullName is skipped. The name and status are sent
        // untrimmed.
        val fn = fullName.value.trim().ifEmpty { null }
        // Pe\u0142ne imi\u0119 zapisujemy tylko, gdy si\u0119 zmieni\u0142o.
        if (fn != state.selfFullName) controller.setFullName(fn)
        // Clearing the shared key closes the sheet, and this happens only after both controller
        // calls have been made.
        editing.value = null
    } }
    // Save stays disabled while the name is blank or whitespace, which also covers an empty name
    // buffer.
    PrimaryButton(save, saveAction, Modifier.fillMaxWidth(), enabled = name.value.isNotBlank())
}

@Composable
private fun IdentityCard(state: HopUiState, modifier: Modifier, onEdit: () -> Unit, onVerify: () -> Unit) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.m)
    // The outer padding is applied before the background, so it is margin; the inner padding after
    // the border is content inset, with a smaller end inset next to the pen icon.
    Column(
        modifier
            .padding(horizontal = Space.s16)
            .fillMaxWidth()
            .background(c.surface1, shape)
            .border(c.hairline, c.lineHair, shape)
            .padding(start = Space.s16, top = Space.s16, end = 4.dp, bottom = Space.s12),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IdentityHero(state.selfName)
            Spacer(Modifier.width(12.dp))
            // Both the text column and the pen IconTap call onEdit. mergeDescendants makes the
            // name, status and full name read out as one heading button.
            Column(
                Modifier
                    .weight(1f)
                    .clickable(role = Role.Button, onClickLabel = tr("Edytuj profil"), onClick = onEdit)
                    .semantics(mergeDescendants = true) { heading() }
                    .padding(vertical = 4.dp),
            ) {
                Text(state.selfName, style = Hop.t.title, color = c.inkPrimary,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    state.selfStatus ?: tr("Bez statusu"), style = Hop.t.bodyS, color = c.inkSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The lock-marked full-name line appears only when selfFullName is non-null;
                // ProfileEditor stores a blank entry as null, so an empty field hides this line.
                state.selfFullName?.let { full ->
                    Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Glyph(G.LOCK, c.inkTertiary, size = 12.dp)
                        Spacer(Modifier.width(4.dp))
                        Text(full, style = Hop.t.labelS, color = c.inkSecondary,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            IconTap(G.PEN, tr("Edytuj profil"), onEdit, c.inkSecondary)
        }
        Spacer(Modifier.height(Space.s12))
        PrimaryButton(
            tr("Dodaj lub zweryfikuj"), onVerify,
            Modifier
                .padding(end = Space.s12)
                .fillMaxWidth(),
            icon = G.QR,
        )
    }
}

/**
 * Identity hero: the avatar inside a gradient thread ring. The ring animates in the first
 * time this hero appears (only when looping motion is allowed), then stays settled.
 */
@Composable
private fun IdentityHero(s: String) {
    val c = Hop.c
    val motion = Hop.motion
    // Phase 0→2: 0–1 the mark travels around the ring, 1–2 it settles to rest. ≥2 = docked.
    val phase = remember { Animatable(if (motion.loops && Entrances.first("you-hero")) 0f else 2f) }
    // Keyed on motion.loops. Turning loops off mid-animation snaps straight to 2. With loops on
    // and the phase below 2, it waits 220 ms and then runs linearly to 2 over 3200 ms, about 1600
    // ms per segment of the drawing.
    LaunchedEffect(motion.loops) {
        if (!motion.loops) {
            phase.snapTo(2f) // Reduced: present-and-settled, no animation.
        } else if (phase.value < 2f) {
            delay(220)
            phase.animateTo(2f, tween(3200, easing = LinearEasing))
        }
    }
    // clearAndSetSemantics with an empty block hides the ring and the avatar from accessibility
    // services, because the name already appears as the card's heading.
    Box(Modifier.size(96.dp).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        // phase.value is read inside the draw lambda, so each animation frame only redraws the
        // canvas and does not recompose the Box.
        Canvas(Modifier.size(96.dp)) { drawThreadRing(phase.value, c.lineHair, c.cyan, c.blue) }
        NodeAvatar(s, 64.dp)
    }
}

/** The gradient arc ring with a travelling bead. */
private fun DrawScope.drawThreadRing(phase: Float, track: Color, a: Color, b: Color) {
    val settled = phase >= 2f
    val stroke = 2.5f.dp.toPx()
    // Inset so the (settled, rotated) bead stays fully inside the canvas and never clips.
    val r = size.minDimension / 2f - 10.dp.toPx()
    val topLeft = Offset(center.x - r, center.y - r)
    val box = Size(r * 2f, r * 2f)
    // phase is split into a whole segment and a fraction. Example: 1.3 gives seg = 1 and t ≈ 0.3.
    // Once settled, t is forced to 1, and negative phases clamp to segment 0.
    val head = phase.coerceAtLeast(0f)
    val seg = head.toInt()
    val t = if (settled) 1f else head - seg
    // Cosine ease-in-out on 0..1: 0 → 0, 0.5 → 0.5, 1 → 1, slow at both ends.
    val ease = { x: Float -> (1f - cos(PI.toFloat() * x)) / 2f }
    // Faint full track.
    drawArc(track, 0f, 360f, false, topLeft, box, style = Stroke(stroke))
    // Traced gradient arc (full once settled).
    val brush = Brush.sweepGradient(listOf(a, b, a), center)
    // In segment 0 the arc draws itself during the first 75% of the segment and then stays full.
    // Example: t = 0.375 gives x = 0.5, ease 0.5, and a sweep of 180°. Segment 1 and settled both
    // draw the full 360°.
    val sweep = when {
        settled -> 360f
        seg == 0 -> ease((t / 0.75f).coerceAtMost(1f)) * 360f
        else -> 360f
    }
    // The arc starts at -90°, which is the top, because Compose angles grow clockwise from the
    // positive x axis.
    drawArc(brush, -90f, sweep, false, topLeft, box, style = Stroke(stroke, cap = StrokeCap.Round))
    // Bead at the leading edge — docks and stays.
    val beadAngle = when {
        settled -> -45f
        seg == 0 -> -90f + sweep
        else -> {
            val s1 = -90f + ease((t / 0.80f).coerceAtMost(1f)) * 360f
            s1 + ease(((t - 0.80f) / 0.20f).coerceIn(0f, 1f)) * 45f
        }
    }
    // Converted to radians for cos and sin. Screen y grows downward, so -45° puts the bead at the
    // upper right of the ring.
    val rad = Math.toRadians(beadAngle.toDouble())
    val p = Offset(center.x + cos(rad).toFloat() * r, center.y + sin(rad).toFloat() * r)
    drawCircle(a, radius = 5.dp.toPx(), center = p)
    drawCircle(Color.White.copy(alpha = 0.9f), radius = 2.dp.toPx(), center = p)
    // A single settle pulse once docked, then perfect stillness.
    if (!settled && seg == 1 && t > 0.6f) {
        val e = ((t - 0.6f) / 0.4f).coerceIn(0f, 1f)
        drawCircle(a.copy(alpha = (1f - e) * 0.45f), radius = r + 9.dp.toPx() * e, center = center,
            style = Stroke((2.5f - 1.5f * e).dp.toPx()))
    }
}

@Composable
private fun AppLockRow(prefs: UiPrefs, appPrefs: AppPrefs) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    // Availability is checked at first composition and again on every resume, so the toggle
    // reflects screen-lock changes the user makes in system settings while the app is in the
    // background.
    var availability by remember { mutableStateOf(BiometricGate.availability(context)) }
    // Re-check availability on resume.
    LifecycleResumeEffect(Unit) {
        availability = BiometricGate.availability(context)
        AppLockRowPauseEffectResult(this)
    }
    // Only AVAILABLE lets the toggle be switched on; every other availability value counts as
    // unable.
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
                // A request to enable without an available authenticator returns with no prompt
                // and no change to the stored value.
                if (!canBiometric && want) return@onToggle
                if (!want && !BiometricGate.deviceSecure(context)) {
                    appPrefs.update { it.copy(appLock = false) }
                } else {
                    // The prompt title follows the requested direction. The preference is written
                    // only when the callback reports success, and lockTimer.enabledNow() is then
                    // called for both enabling and disabling; a failed or cancelled prompt leaves
                    // everything unchanged.
                    activity.authenticate(
                        if (want) tr("Włącz blokadę HOP") else tr("Wyłącz blokadę HOP"),
                        null,
                    ) { ok ->
                        if (ok) {
                            appPrefs.update { it.copy(appLock = want) }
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
            val labels = listOf(tr("od razu"), tr("po 1 min"), tr("po 5 min"))
            // A stored grace value that is not among the choices gives indexOf -1, which is
            // clamped to 0, so the first segment is shown as selected.
            val idx = choices.indexOf(prefs.lockGraceSec).coerceAtLeast(0)
            // Remembered per choices and appPrefs. It maps the tapped segment index back to its
            // seconds value before storing it.
            val onGrace: (Int) -> Unit = remember(choices, appPrefs) {
                { i: Int -> appPrefs.update { it.copy(lockGraceSec = choices[i]) } }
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
 * The 60dp start inset matches the Segmented control's start padding in AppLockRow, so captions
 * and controls under a row line up.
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

@Composable
private fun ConnectAddress(state: HopUiState, prefs: UiPrefs, controller: HopController) {
    val c = Hop.c
    // Ostatnio użyty adres jako wartość startowa.
    var addr by remember { mutableStateOf(prefs.staticPeer ?: "") }
    var bad by remember { mutableStateOf(false) }

    Field(tr("Połącz z adresem (host:port)"), addr, 60) {
        // Any edit clears the error flag, so the parse message disappears as soon as the user
        // starts correcting the address.
        addr = it; bad = false
    }
    Spacer(Modifier.height(8.dp))
    // Remembered per controller only. addr and bad are delegated state, so the lambda reads and
    // writes their current values at click time.
    SecondaryButton(tr("Połącz"), onClick = remember(controller) {
        {
            val p = PeerAddress.parse(addr)
            // The parse result sets the error flag both ways, so a valid address also clears an
            // earlier error; connectTo runs only for a parsed address.
            bad = p == null
            if (p != null) controller.connectTo(p.host, p.port)
        }
    }, modifier = Modifier.fillMaxWidth())

    if (bad) {
        Spacer(Modifier.height(8.dp))
        Text(
            tr("Podaj adres w postaci host:port (port 1–65535)."),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = Hop.t.bodyStrong, color = c.redText,
        )
    }
    // While the parse error is shown, the controller's connect status is hidden, so only one
    // message appears at a time.
    val status = if (bad) null else state.connectStatus
    if (status != null) {
        Spacer(Modifier.height(8.dp))
        // The colour depends on the status text starting with the same translated strings, so
        // connectStatus has to be produced in the current language. Any other status, including an
        // empty one, is shown in red.
        Text(
            status,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = Hop.t.bodyStrong,
            color = when {
                // Zakończone powodzeniem.
                status.startsWith(tr("Połączono")) -> c.ack
                // W trakcie: neutralnie.
                status.startsWith(tr("Łączę")) || status.startsWith(tr("Połączenie TCP")) -> c.inkSecondary
                else -> c.redText
            },
        )
    }
    Spacer(Modifier.height(4.dp))
    Text(
        tr("Węzeł HOP na komputerze lub Raspberry Pi w tej samej sieci (domyślny port 7700)."),
        style = Hop.t.bodyS, color = c.inkTertiary,
    )
}

/**
 * An exhaustive when on the enum with no else, so adding an InternetMode entry will not compile
 * until it gets a label here.
 */
@Composable
private fun internetValue(prefs: UiPrefs): String = when (prefs.internetMode) {
    InternetMode.OFF -> tr("Wyłączony")
    InternetMode.SOS_ONLY -> tr("Tylko do SOS")
    InternetMode.ALWAYS -> tr("Zawsze włączony")
}

/**
 * Builds the nearby row summary. The transport whose name equals the translated Internet label is
 * dropped and the links of the rest are summed. Priority: missing permissions, then active links,
 * then any transport available (searching), then unavailable. Example: local links 1 and 2 give
 * the connections label with 3 in cyan.
 */
@Composable
private fun nearbyValue(state: HopUiState): Pair<String, Color> {
    val c = Hop.c
    val local = state.transports.filter { it.name != tr("Internet (LTE / 5G / Wi\u2011Fi)") }
    val active = local.sumOf { it.links }
    return when {
        state.missingPermissions.isNotEmpty() -> tr("brak uprawnień") to c.amber
        active > 0 -> tr("połączeń: {0}", active) to c.cyan
        local.any { it.available } -> tr("szuka") to c.inkSecondary
        else -> tr("niedostępny") to c.inkTertiary
    }
}

@Composable
fun batteryLabel(p: BatteryProfile): String = when (p) {
    BatteryProfile.PERFORMANCE -> tr("Wydajność")
    BatteryProfile.BALANCED -> tr("Zrównoważony")
    BatteryProfile.BATTERY_SAVER -> tr("Oszczędzanie")
}

/**
 * "" means follow the phone: the label names the system language from I18n.NAMES and uses an empty
 * name when the system code is not listed. An unknown explicit code is shown as the raw code.
 */
@Composable
private fun languageLabel(code: String): String =
    if (code.isEmpty()) {
        val sys = I18n.NAMES[I18n.system()]
        tr("Jak w telefonie ({0})", sys ?: "")
    } else {
        I18n.NAMES[code] ?: code
    }

/**
 * One-line explanation under each policy in the stranger sheet; strangerLabel supplies the
 * matching title.
 */
fun strangerHint(p: StrangerPolicy): String = when (p) {
    StrangerPolicy.BLOCK -> tr("Wiadomości są odrzucane bez potwierdzenia dostarczenia.")
    StrangerPolicy.CONTACT_REQUESTS -> tr("Trafiają do „Prośby o kontakt”, decydujesz Ty.")
    StrangerPolicy.ALLOW -> tr("Trafiają od razu do Czatów.")
}

/**
 * Otwiera ekran informacji o aplikacji (App Info), gdzie użytkownik ustawia
 * opcję Bateria → „Bez ograniczeń”. Gdy ten ekran się nie otworzy, otwiera
 * listę „Ignoruj optymalizację akumulatora”.
 */
fun openAppBatterySettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null)
    )
    // isSuccess is false when startActivity throws, and only then is the fallback settings list
    // tried; an exception from the fallback is also swallowed, so the call never throws.
    val opened = runCatching { context.startActivity(intent) }.isSuccess
    if (!opened) {
        // Awaryjnie: lista „Ignoruj optymalizację akumulatora”.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            )
        }
    }
}

fun strangerLabel(p: StrangerPolicy): String = when (p) {
    StrangerPolicy.BLOCK -> tr("Blokuj")
    StrangerPolicy.CONTACT_REQUESTS -> tr("Prośby o kontakt")
    StrangerPolicy.ALLOW -> tr("Zezwalaj")
}

/**
 * A single labelled, single-line text field on a bordered surface. Edits that would make the
 * value longer than [maxLength] are ignored.
 */
@Composable
fun Field(
    label: String,
    value: String,
    maxLength: Int,
    onChange: (String) -> Unit,
) {
    // The field is controlled: it shows only the value the caller passes back, so an onChange that
    // does not store the text leaves the field unchanged.
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.s)
    Column {
        Text(label, style = Hop.t.label, color = c.inkSecondary)
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.bgBase, shape)
                .border(c.hairline, c.lineStrong, shape)
                .padding(14.dp),
        ) {
            BasicTextField(
                value = value,
                onValueChange = { if (it.length <= maxLength) onChange(it) },
                singleLine = true,
                textStyle = Hop.t.bodyL.copy(color = c.inkPrimary),
                cursorBrush = SolidColor(c.cyan),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = label },
            )
        }
    }
}

// Draws the payload as a QR matrix inside a bordered box with an accessible description.
@Composable
fun QrCode(payload: String, modifier: Modifier, contentDescription: String = tr("Kod QR z Twoją kartą kontaktową")) {
    val c = Hop.c
    // Encoded once per payload. An empty payload gives null and only the bordered box is drawn.
    // With width and height 0, ZXing returns the code at its natural size of one matrix cell per
    // module, with no quiet zone and error correction level M.
    val matrix: BitMatrix? = remember(payload) {
        if (payload.isEmpty()) {
            return@remember null
        }
        QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        )
    }
    val blackColor = Color(0xFF0E1A33)
    // The white background and the 16dp padding around the modules provide the light border, since
    // the matrix itself is encoded with margin 0.
    Box(
        modifier.background(Color.White, RoundedCornerShape(Radius.s)).border(c.hairline, c.lineHair, RoundedCornerShape(Radius.s)).padding(16.dp)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        contentAlignment = Alignment.TopStart,
    ) {
        matrix?.let {
            Canvas(Modifier.fillMaxSize()) {
                // The cell size fits the matrix width into the shorter canvas side. Example: a
                // 200px canvas and a 25-module code give 8px cells. BitMatrix is indexed as [x,
                // y], hence [col, row].
                val cell = size.minDimension / it.width
                for (row in 0 until it.height) for (col in 0 until it.width) {
                    // Cells overlap by half a pixel to avoid hairline gaps between modules
                    if (it[col, row]) drawRect(blackColor, topLeft = Offset(col * cell, row * cell), size = Size(cell + 0.5f, cell + 0.5f))
                }
            }
        }
    }
}

/*
 * Developer diagnostics screen: header, node identity, counters, drops,
 * links, transports, Bluetooth and the voice Wi-Fi host and join state.
 */
@Composable
fun DevScreen(state: HopUiState, onBack: () -> Unit) {
    // Read-only view of state.dev plus the voice Wi-Fi diagnostics flows; nothing here writes
    // state, and onBack is the only action.
    val c = Hop.c
    val dev = state.dev
    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack) {
            Text(tr("Diagnostyka"), style = Hop.t.titleS, color = c.inkPrimary)
        }
        Hairline()
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(Space.margin),
        ) {
            Text("Node ID", style = Hop.t.labelS, color = c.inkTertiary)
            // The node ID is split into 16-character lines so a long identifier wraps at fixed
            // points instead of wherever the text layout breaks it.
            Text(
                dev.nodeId.chunked(16).joinToString("\n"),
                style = Hop.t.dataMono,
                color = c.inkPrimary,
            )
            Spacer(Modifier.height(Space.s16))
            // Counters laid out three per row.
            listOf(
                tr("bezpośredni") to dev.direct,
                tr("znane profile") to dev.knownProfiles,
                tr("trasy") to dev.routes,
                tr("w Store") to dev.stored,
                "SeenPackets" to dev.seen,
                tr("wysłane") to dev.sent,
                tr("odebrane") to dev.received,
                tr("przekazane") to dev.relayed,
                tr("duplikaty") to dev.duplicates,
            ).chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { (label, value) ->
                        Column(Modifier.weight(1f)) {
                            Text(value.toString(), style = Hop.t.dataL, color = c.inkPrimary)
                            Text(label, style = Hop.t.labelS, color = c.inkSecondary)
                        }
                    }
                }
            }
            // The drop section, with its trailing spacer, appears only when there is at least one
            // entry, written as key and count separated by two spaces.
            if (dev.drops.isNotEmpty()) {
                Text(tr("Odrzucone"), style = Hop.t.labelS, color = c.inkTertiary)
                dev.drops.forEach { (k, v) ->
                    Text("$k  $v", style = Hop.t.dataMono, color = c.inkSecondary)
                }
                Spacer(Modifier.height(Space.s16))
            }
            Text(tr("Łącza (transport: symulowany)"), style = Hop.t.labelS, color = c.inkTertiary)
            dev.links.forEach { Text(it, style = Hop.t.dataMono, color = c.inkSecondary) }
            Spacer(Modifier.height(Space.s16))
            Text("Transports · recovery", style = Hop.t.labelS, color = c.inkTertiary)
            dev.recovery?.let { Text(it, style = Hop.t.labelS, color = c.inkSecondary) }
            dev.transports.forEach {
                Text(it, style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing), color = c.inkSecondary)
            }
            Spacer(Modifier.height(Space.s16))
            Text("Bluetooth", style = Hop.t.labelS, color = c.inkTertiary)
            dev.bluetooth.forEach {
                Text(it, style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing), color = c.inkSecondary)
            }
            Spacer(Modifier.height(Space.s16))
            // Both diagnostics flows are collected as state, so the section recomposes when either
            // one changes; a null value means that side has made no attempt yet.
            val diagHost by VoiceWifiDiag.host.collectAsState()
            val diagJoin by VoiceWifiDiag.join.collectAsState()
            Text(
                tr("Pokój głosowy · sieć Wi‑Fi gospodarza"),
                style = Hop.t.labelS, color = c.inkTertiary,
            )
            diagHost?.let { h ->
                VoiceWifiDiag.hostLines(h).forEach { line ->
                    Text(
                        "host · $line", style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing),
                        color = c.inkSecondary,
                    )
                }
            }
            // The current time is read during composition, so any age that joinLines derives from
            // it only refreshes when something recomposes this screen.
            diagJoin?.let { j ->
                VoiceWifiDiag.joinLines(j, System.currentTimeMillis()).forEach { line ->
                    Text(
                        "join · $line", style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing),
                        color = c.inkSecondary,
                    )
                }
            }
            // The placeholder appears only when neither host nor join diagnostics exist.
            if (diagHost == null && diagJoin == null) {
                Text(
                    tr("Jeszcze bez prób w tej sesji aplikacji."),
                    style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing),
                    color = c.inkSecondary,
                )
            }
            Spacer(Modifier.height(Space.s16))
            Text(tr("Log na żywo"), style = Hop.t.labelS, color = c.inkTertiary)
            dev.log.forEach {
                Text(it, style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing), color = c.inkSecondary)
            }
        }
    }
}

// Lists the blocked contacts and lets the user unblock each one.
@Composable
fun BlockedScreen(
    state: HopUiState,
    onBack: () -> Unit,
    onUnblock: (String) -> Unit,
) {
    // Only the contacts that are marked as blocked.
    val blocked = state.contacts.filter { it.blocked }
    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack = onBack) {
            Text(tr("Zablokowane kontakty"))
        }
        Hairline()
        // The empty message is shown only when nobody is blocked; the loop below then draws no
        // rows.
        if (blocked.isEmpty()) {
            Text(
                tr("Nikogo nie zablokowano."),
                style = Hop.t.body,
                color = Hop.c.inkSecondary,
                modifier = Modifier.padding(Space.margin),
            )
        }
        blocked.forEach { c ->
            ListRow(onClick = null) {
                NodeAvatar(c.name, size = 36.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    c.name,
                    style = Hop.t.bodyStrong,
                    color = Hop.c.inkPrimary,
                    modifier = Modifier.weight(1f),
                )
                // Unblocking passes the contact's key to the caller; this screen itself keeps no
                // list and changes nothing.
                TextAction(tr("Odblokuj"), onClick = { onUnblock(c.key) })
            }
            Hairline()
        }
    }
}

// Top-level helpers for the You screen: small state setters and readers
// used by the screen code, and a helper that rethrows a throwable unchecked.
private fun setYouScreenState9(state: MutableState<String>, value: String) {
    state.value = value
}


private fun readYouScreenUpdate(state: State<UpdateUi>): UpdateUi = state.value


private fun setYouScreenState22_2(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setYouScreenState22_5(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setYouScreenState22_8(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setAppLockAvailability(
    state: MutableState<BiometricGate.Availability>,
    availability: BiometricGate.Availability
) {
    state.value = availability
}

private fun setConnectAddress(state: MutableState<String>, value: String) {
    state.value = value
}


private fun readDevHost(state: State<VoiceWifiDiag.Host?>): VoiceWifiDiag.Host? = state.value


private fun readDevJoin(state: State<VoiceWifiDiag.Join?>): VoiceWifiDiag.Join? = state.value

@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Throwable> rethrow(e: Throwable): Nothing = throw e as T
