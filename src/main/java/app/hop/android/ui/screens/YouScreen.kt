/*
 * Draws the "You" settings screen as one scrollable column of grouped blocks: identity card, a
 * partner-account block when one exists, connections, privacy, app, help, and a developer block
 * only in dev mode. Most rows only call navigation callbacks from the caller. The few that act
 * locally either write prefs, call the controller, or set the nullable `sheet` string, which picks
 * the bottom sheet drawn below the column. Each sheet's close action sets it back to null. Scroll
 * position is saved to YouScroll on dispose and restored from it, and NfcPreview flags are cleared
 * as soon as they are read, so each request is acted on once.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.hop.android.AppPrefs
import app.hop.android.UiPrefs
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockRow
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.G
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.RootHeader
import app.hop.android.ui.components.staggerIn
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

const val INTERNET_LABEL = "Internet (LTE / 5G / Wi\u2011Fi)"
private const val HERO_CYCLES = 2f
private const val HERO_CYCLE_MS = 1600f
private const val REST_ANGLE = -45f

/**
 * The trailing callbacks default to empty lambdas, so a row whose callback the caller omits does
 * nothing when tapped.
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
    onOpenAppearance: () -> Unit = {},
    onOpenCrashes: () -> Unit = {},
    onOpenAdvanced: () -> Unit = {},
    onOpenPage: (YouPage) -> Unit = {},
) {
    val c = Hop.c
    val context = LocalContext.current
    // Remembered so the package lookup runs once while the screen stays composed; both a failed
    // lookup and a null versionName show "?".
    val appVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        }.getOrDefault("?")
    }
    val settings = state.settings
    // Recognised values are "language", "strangers", "profile" and "add"; any other non-null value
    // draws no sheet.
    var sheet by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition; the flag is cleared
    // before opening the sheet so a later visit does not reopen it.
    LaunchedEffect(Unit) { if (NfcPreview.openSheet) { NfcPreview.openSheet = false; sheet = "add" } }

    // Remembered once and passed to every staggerIn call with an index from 0 to 6, in the order
    // the blocks appear.
    val visible = remember { Entrances.first("you") }
    val scroll = rememberScrollState(YouScroll.value)
    DisposableEffect(scroll) { onDispose { YouScroll.value = scroll.value } }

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
            onOpenProfile = { sheet = "profile" },
            onExport = { sheet = "add" },
        )

        // When the account is unpaired, the value shows in amber. When it is paired but
        // displayName is null, the value is an empty string.
        state.partnerAccount?.let { pa ->
            Spacer(Modifier.height(Space.s16))
            Block(null, Modifier.staggerIn(1, visible)) {
                BlockRow(G.PARTNER, tr("Konto partnera"),
                    if (pa.paired) pa.displayName ?: "" else tr("niesparowany"),
                    onOpenPartner,
                    value2Color = if (pa.paired) c.inkSecondary else c.amber,
                    iconTint = c.partner)
            }
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Połączenia"), Modifier.staggerIn(2, visible)) {
            BlockRow(G.ANTENNA, tr("Wasza losowa nazwa"), settings?.callsign ?: "—", { onOpenPage(YouPage.BLUETOOTH) }, iconTint = c.accent)
            BlockDivider()
            // The translated pattern is filled with the peer count, so with 3 peers it reads
            // "połączono · 3"; with none, it shows the "wykrywa" text.
            BlockRow(G.ANTENNA, tr("Bluetooth"), if (state.connectedPeers.isEmpty()) tr("wykrywa") else String.format(tr("połączono · %d"), state.connectedPeers.size), { onOpenPage(YouPage.BLUETOOTH) }, iconTint = c.accent)
            BlockDivider()
            // Any value other than true, including null settings, shows the Wi-Fi text; only
            // useTorV3 == true shows "—".
            BlockRow(G.NET, tr("Internet"), if (settings?.useTorV3 != true) tr("połączono · Wi-Fi") else "—", onOpenInternet, iconTint = c.accent)
            BlockDivider()
            BlockRow(G.SHARE, tr("Podaj sobie nawzajem"), null, { onOpenPage(YouPage.PROFILE) }, iconTint = c.accent)
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Prywatność"), Modifier.staggerIn(3, visible)) {
            // Branch order matters: if connectBlocked and connectNewContacts are both true, the
            // connectBlocked label wins.
            val accessVal = when {
                settings?.connectBlocked == true -> tr("ładowanie vs bateria")
                settings?.connectNewContacts == true -> tr("wszyscy")
                else -> tr("tylko doładowani")
            }
            // The tap opens the strangers sheet only when controller.imported is true and
            // otherwise does nothing. That sheet reads settings with !!, so it expects settings to
            // be loaded.
            BlockRow(G.LOCK, tr("Kto może się z Wami łączyć"), accessVal, { if (controller.imported) sheet = "strangers" })
            BlockDivider()
            BlockRow(G.EYE, tr("Podgląd zgromadzonych danych"), null, { onOpenPage(YouPage.METADATA) })
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Aplikacja"), Modifier.staggerIn(4, visible)) {
            BlockRow(G.CHAT, tr("Zablokowani nadawcy"), null, { onOpenPage(YouPage.BLOCKED) })
            BlockDivider()
            BlockRow(G.BELL, tr("Powiadomienia"), null, { onOpenPage(YouPage.NOTIFICATIONS) }, iconTint = c.accent)
            BlockDivider()
            BlockRow(G.PALETTE, tr("Motyw"), null, onOpenAppearance)
            BlockDivider()
            BlockRow(G.GLOBE, tr("Język"), tr("polski"), { sheet = "language" }, value2Color = c.inkSecondary)
            BlockDivider()
            BlockRow(G.DOC_CODE, tr("Ustawienia zaawansowane"), appVersion, onOpenAdvanced)
        }

        Spacer(Modifier.height(Space.s24))
        Block(tr("Pomoc i informacje"), Modifier.staggerIn(5, visible)) {
            // This writes onboarded = false to prefs and does not navigate, which is why the
            // chevron is hidden.
            BlockRow(G.PLAY, tr("Pokaż wprowadzenie"), null, { prefs.update { it.copy(onboarded = false) } }, chevron = false)
            BlockDivider()
            BlockRow(G.INFO, tr("O aplikacji"), null, { onOpenPage(YouPage.ABOUT) })
        }
        if (ui.devMode) {
            Spacer(Modifier.height(Space.s24))
            Block(tr("Deweloper"), Modifier.staggerIn(6, visible)) {
                BlockRow(
                    G.DEV_TERMINAL, tr("Narzędzia deweloperskie"),
                    String.format(tr("Wglądy, dzieje sesji, eksperymenty · %s"), "dev"),
                    openDev, value2Color = c.amber, iconTint = c.amber,
                )
                BlockDivider()
                // hasUnreported is called separately for the text and the tint, so both follow the
                // same check on each recomposition.
                BlockRow(G.SHIELD, tr("Ostatnie awarie"), if (CrashLog.hasUnreported()) tr("zgłoś lub wyczyść") else tr("brak"), onOpenCrashes, iconTint = if (CrashLog.hasUnreported()) c.urgent else c.inkMuted)
            }
        }
        Spacer(Modifier.height(Space.s32))
    }

    // Every branch except "add" wraps its content in HopSheet, whose dismiss clears sheet. The
    // language picker writes the chosen code to prefs before closing. In the strangers sheet, each
    // option calls setConnectBlocked, and the first option shows as selected when connectBlocked
    // is false. The "add" sheet closes itself and also clears sheet after passing the written
    // value to onWrite.
    when (sheet) {
        "language" -> HopSheet({ sheet = null }) { PickerSheet(
            tr("Język"),
            listOf(PickerOption("pl", tr("polski"))),
            { prefs.update { p -> p.copy(language = it) } }) { sheet = null } }
        "strangers" -> HopSheet({ sheet = null }) { ToggleSheetContent(
            tr("Kto może się z Wami łączyć"), tr("Właściciele sieci i osoby w waszym kontaktach zawsze mogą być tunelem."),
            listOf(
                ToggleOption(null, tr("Każdy w zasięgu"), tr("każdy może rozpocząć połączenie z wami"), !settings!!.connectBlocked, { controller.setConnectBlocked(false) }),
                ToggleOption(null, tr("Ładowanie vs bateria"), tr("obcy podłączeni do ładowania i Wi‑Fi"), settings.connectBlocked, { controller.setConnectBlocked(true) }),
            ),
            onClose = { sheet = null }) }
        "profile" -> HopSheet({ sheet = null }) { ProfileSheetContent({ sheet = null }, state, settings, controller) }
        // The NFC scan request is consumed once when the sheet opens.
        "add" -> AddVerifySheet(
            state, controller, { sheet = null }, { onWrite(it); sheet = null },
            startScan = NfcPreview.startScan.also { NfcPreview.startScan = false },
        )
    }
}

/**
 * The fully qualified call is needed because this private function shares its name and would
 * otherwise call itself.
 */
@Composable
private fun ToggleSwitch(checked: Boolean) = app.hop.android.ui.components.ToggleSwitch(checked)
