/*
 * Renders the sub-pages of the "You" tab: a title bar with a back action over a scrolling column
 * whose body is chosen by the YouPage value. Each page reads current values from HopUiState and
 * UiPrefs and writes changes back along one of two paths. Mesh settings go through
 * controller.updateSettings with a copied settings object, while display and background options go
 * through prefs.update. Every on/off row uses NoteToggle, and blocks enter with increasing
 * staggerIn indices driven by one enter flag computed per page. The file ends with helpers that
 * pick a vendor battery tip and try the vendor's own battery screens before falling back to the
 * app's system battery settings.
 */
package app.hop.android.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.hop.android.AppPrefs
import app.hop.android.R
import app.hop.android.UiPrefs
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.real.Permissions
import app.hop.android.real.Vendor
import app.hop.android.real.VendorTip
import app.hop.android.real.VendorTips
import app.hop.android.service.MeshService
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockIcon
import app.hop.android.ui.components.BlockNote
import app.hop.android.ui.components.BlockRow
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.Segmented
import app.hop.android.ui.components.staggerIn
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.mesh.BatteryProfile

/** Tytuł podstrony zakładki „Ty”. */
@Composable
fun youPageTitle(page: YouPage): String = when (page) {
    // The when is an expression over YouPage, so it must cover every entry; a new page needs a
    // branch here as well as in YouPageScreen's dispatch.
    YouPage.NEARBY -> tr("Bluetooth i Wi‑Fi")
    YouPage.BATTERY -> tr("Bateria")
    YouPage.PRIVACY -> tr("Prywatność")
    YouPage.APPEARANCE -> tr("Wygląd")
    YouPage.ABOUT -> tr("O aplikacji")
}

/**
 * Podstrona zakładki „Ty”: nagłówek z przyciskiem wstecz nad przewijaną treścią.
 * [openBlocked] otwiera stronę „Zablokowani” (z listy prywatności).
 */
@Composable
fun YouPageScreen(
    page: YouPage,
    state: HopUiState,
    ui: UiPrefs,
    controller: HopController,
    prefs: AppPrefs,
    onBack: () -> Unit,
    openBlocked: () -> Unit,
) {
    // Keyed on page, so each page asks Entrances.first with its own key, e.g. "you-page-BATTERY",
    // and the result stays stable across recompositions until the page changes; every staggerIn
    // call on the page receives it as enter.
    val enter = remember(page) { Entrances.first("you-page-${page.name}") }
    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack) {
            Text(
                youPageTitle(page), style = Hop.t.titleS, color = Hop.c.inkPrimary,
                modifier = Modifier.semantics { heading() },
            )
        }
        Hairline()
        // weight(1f) gives the scrolling column all the height left under the header and hairline,
        // which gives verticalScroll a bounded viewport to scroll within.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(top = Space.s16, bottom = Space.s32),
        ) {
            // Each page receives only the inputs it reads: the appearance and about pages get no
            // state or controller, and only the privacy page receives openBlocked.
            when (page) {
                YouPage.NEARBY -> NearbyPage(state, controller, enter)
                YouPage.BATTERY -> BatteryPage(state, ui, controller, prefs, enter)
                YouPage.PRIVACY -> PrivacyPage(state, ui, controller, prefs, openBlocked, enter)
                YouPage.APPEARANCE -> AppearancePage(ui, prefs, enter)
                YouPage.ABOUT -> AboutPage(ui, prefs, enter)
            }
        }
    }
}

/* ─── wnętrze strony: opis + blok + przełącznik ─────────────────────────────── */

@Composable
private fun NoteToggle(
    icon: G?,
    title: String,
    note: String?,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val c = Hop.c
    // NoteToggle holds no state of its own: a tap on the row reports !checked, and the caller must
    // store that value and pass it back in as checked. The 56 dp minimum keeps rows with and
    // without a note the same height.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(role = Role.Switch) { onToggle(!checked) }
            .padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlockIcon(icon)
        Spacer(Modifier.width(14.dp))
        // The weighted text column takes the space between icon and toggle, so long titles wrap
        // instead of pushing the toggle off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = Hop.t.bodyStrong, color = c.inkPrimary)
            // A null note drops the second line entirely, which the reduced-motion row on the
            // appearance page relies on.
            note?.let {
                Text(it, style = Hop.t.bodyS, color = c.inkSecondary, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // cały wiersz działa jak przełącznik; przełącznik niesie tytuł jako etykietę
        HopToggle(checked = checked, onChange = onToggle, contentDescription = title)
    }
}

@Composable
private fun Lead(text: String) {
    // Intro paragraph aligned to the page margin, with a Space.s16 gap before the first block;
    // only NearbyPage calls it.
    Text(
        text, style = Hop.t.bodyL, color = Hop.c.inkSecondary,
        modifier = Modifier.padding(horizontal = Space.margin).padding(bottom = Space.s16),
    )
}

/* ─── Bluetooth i Wi‑Fi: statusy transportów + przekazywanie ────────────────── */

@Composable
private fun NearbyPage(state: HopUiState, controller: HopController, enter: Boolean) {
    val c = Hop.c
    val s = state.settings
    // The result callback ignores which permissions were granted and only asks the controller to
    // re-check, so the next state's missingPermissions list drives the warning below.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { controller.permissionsChanged() }

    Lead(tr("Bluetooth i Wi‑Fi łączą Cię z telefonami HOP w pobliżu."))

    // bez wiersza internetu — ta strona pokazuje tylko łącza radiowe
    val radios = state.transports.filter { it.name != tr("Internet (LTE / 5G / Wi‑Fi)") }
    Block(null, Modifier.staggerIn(0, enter)) {
        // Dividers go only between entries (i > 0), so a single radio shows no divider and an
        // empty list leaves the block empty.
        radios.forEachIndexed { i, t ->
            if (i > 0) BlockDivider()
            // Names containing "Bluetooth" or "Nearby" get G.NEARBY; every other radio transport
            // falls back to G.WIFI.
            BlockRow(
                g = if (t.name.contains("Bluetooth") || t.name.contains("Nearby")) G.NEARBY else G.WIFI,
                title = t.name,
                subtitle = when {
                    // Availability is checked before links, so an unavailable transport reads as
                    // unavailable even with a positive count; an available one with links = 2
                    // shows the count in cyan, and one with 0 shows searching in secondary ink.
                    !t.available -> tr("niedostępny")
                    t.links > 0 -> tr("połączeń: {0}", t.links)
                    else -> tr("szuka")
                },
                subtitleColor = if (t.available) { if (t.links > 0) c.cyan else c.inkSecondary } else c.inkTertiary,
                onClick = null,
            )
        }
    }
    // The warning and button appear only while missingPermissions is non-empty, and disappear once
    // a re-check after the permission dialog empties the list.
    if (state.missingPermissions.isNotEmpty()) {
        // brakujące uprawnienia: ostrzeżenie i przycisk ich nadania
        Column(Modifier.padding(horizontal = Space.margin, vertical = Space.s12).staggerIn(1, enter)) {
            // Missing names are joined with commas; the Polite live region lets screen readers
            // announce the text when the list changes.
            val missing = tr("Brakuje uprawnień: ") + state.missingPermissions.joinToString(", ")
            Text(
                missing, style = Hop.t.bodyS, color = c.amber,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            Spacer(Modifier.height(8.dp))
            // The request covers the whole Permissions.required() set rather than only the names
            // listed above.
            PrimaryButton(
                tr("Nadaj uprawnienia"),
                onClick = { permLauncher.launch(Permissions.required().toTypedArray()) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    Spacer(Modifier.height(Space.s24))

    Block(tr("Przekazywanie"), Modifier.staggerIn(2, enter)) {
        // Relay is a mesh setting, so it is written through controller.updateSettings as a copy of
        // the current settings with relay = v.
        NoteToggle(
            icon = G.FORWARDING,
            title = tr("Przekazuj wiadomości innych"),
            note = tr("Twój telefon pomaga innym. Nie przeczyta treści, ale jak każdy pośrednik widzi, które identyfikatory HOP wymieniają koperty, kiedy i jak duże."),
            checked = s.relay,
            onToggle = { v -> controller.updateSettings { it.copy(relay = v) } },
        )
    }
    BlockNote(
        tr("Telefon bez Bluetooth/Wi‑Fi Aware (np. emulator) połączy się tylko przez wspólną sieć Wi‑Fi lub adres w trybie dewelopera."),
        color = c.inkTertiary,
    )
}

/* ─── Bateria: profil + tło + autostart/optymalizacja producenta ────────────── */

@Composable
private fun BatteryPage(state: HopUiState, ui: UiPrefs, controller: HopController, prefs: AppPrefs, enter: Boolean) {
    val c = Hop.c
    val s = state.settings
    val appCtx = LocalContext.current

    // Segments map by position onto BatteryProfile.entries, so the three labels must stay in enum
    // order; e.g. tapping index 2 stores entries[2].
    Column(
        Modifier.padding(horizontal = Space.s16, vertical = 0.dp).staggerIn(0, enter),
    ) {
        // 3 segmenty = 3 profile baterii
        Segmented(
            options = listOf(tr("Wydajność"), tr("Zrównoważony"), tr("Oszczędzanie")),
            selected = BatteryProfile.entries.indexOf(s.battery),
            onSelect = { i -> controller.updateSettings { it.copy(battery = BatteryProfile.entries[i]) } },
            modifier = Modifier.fillMaxWidth(),
        )
        // The description follows the stored profile and changes on the recomposition after
        // updateSettings writes a new one.
        val note = when (s.battery) {
            BatteryProfile.PERFORMANCE -> tr("Wydajność: trasy odświeżane co 10 s, do 8 połączeń. Najszybciej, najwięcej energii.")
            BatteryProfile.BALANCED -> tr("Zrównoważony: trasy co 30 s, do 5 połączeń.")
            BatteryProfile.BATTERY_SAVER -> tr("Oszczędzanie: rzadziej szukamy telefonów, do 3 połączeń, bez animacji. Wiadomości mogą docierać wolniej.")
        }
        Text(note, style = Hop.t.bodyS, color = c.inkSecondary, modifier = Modifier.padding(horizontal = Space.s8, vertical = Space.s8))
        // powerNote is shown only when the state carries one, in amber under the profile
        // description.
        state.powerNote?.let {
            Text(it, style = Hop.t.bodyStrong, color = c.amber, modifier = Modifier.padding(horizontal = Space.s8, vertical = 4.dp))
        }
    }
    Spacer(Modifier.height(Space.s16))

    Block(null, Modifier.staggerIn(1, enter)) {
        NoteToggle(
            icon = G.MESH_ACTIVE,
            title = tr("Działaj w tle"),
            note = tr("Przekazuje wiadomości, gdy aplikacja jest zamknięta. Stałe powiadomienie „HOP mesh jest aktywny”."),
            checked = ui.background,
            onToggle = { v -> prefs.update { it.copy(background = v) } },
        )
        // The always-on, exemption and vendor rows exist only while background running is on;
        // switching it off removes them and their remembered state from composition.
        if (ui.background) {
            // Seeded from MeshService.isExempt on first composition; because it sits inside the
            // if, it is created afresh each time background is switched back on.
            var exempt by remember { mutableStateOf(MeshService.isExempt(appCtx)) }
            // odświeżaj po każdym wznowieniu, np. po powrocie z ekranu systemowego
            LifecycleResumeEffect(Unit) {
                exempt = MeshService.isExempt(appCtx)
                // LifecycleResumeEffect requires this block; there is nothing to release on pause
                // or disposal.
                onPauseOrDispose {}
            }
            BlockDivider()
            // Turning always-on on while not exempt writes the preference and opens system battery
            // settings at once; turning it off, or on while already exempt, only writes the
            // preference.
            NoteToggle(
                icon = G.TIMER,
                title = tr("Zawsze aktywny"),
                note = tr("Wyłączone: HOP działa w tle jak zwykły komunikator, a telefon może go na chwilę usypiać przy wygaszonym ekranie. Włączone: procesor nie zasypia i mesh przekazuje wiadomości bez przerwy, kosztem wyraźnie szybszego rozładowania baterii. Włącz na wydarzenie lub awarię, nie na co dzień."),
                checked = ui.alwaysOn,
                onToggle = { v ->
                    prefs.update { it.copy(alwaysOn = v) }
                    // bez wyjątku od optymalizacji baterii od razu kierujemy do ustawień systemowych
                    if (v && !exempt) openAppBatterySettings(appCtx)
                },
            )
            // Status row: when exempt it has no click action and the ack tint; when not exempt it
            // is tappable, amber, and followed by a caption.
            if (ui.alwaysOn) {
                // stan wyjątku od optymalizacji baterii; stuknięcie otwiera ekran systemowy
                BlockDivider()
                val ok = exempt
                BlockRow(
                    g = G.BATTERY,
                    title = if (exempt) tr("Optymalizacja baterii wyłączona") else tr("Optymalizacja baterii włączona"),
                    subtitle = null,
                    onClick = if (exempt) null else ({ openAppBatterySettings(appCtx) }),
                    iconTint = if (ok) c.ack else c.amber,
                )
                if (!ok) RowCaption(tr("System może usypiać HOP w tle (tryb Doze). Stuknij i w ustawieniach HOP wybierz Bateria \u2192 Bez ograniczeń."))
            }
            BlockDivider()
            // wskazówka producenta ustalana raz
            val vendorTip = remember { batteryVendorTip() }
            // vendorTip is remembered without keys, so the vendor lookup runs once each time this
            // section enters composition. The row always opens a screen: the tip's vendor screens
            // if any start, otherwise system battery settings.
            BlockRow(
                g = G.LINK,
                title = tr("Ustawienia baterii telefonu"),
                subtitle = null,
                onClick = { openVendorBatterySettings(appCtx, vendorTip) },
            )
            // The caption uses the vendor-specific text when a tip was found and the generic text
            // in tertiary ink otherwise.
            RowCaption(
                vendorTip?.let { vendorTipText(it.vendor) }
                    ?: tr("Xiaomi, Huawei, Samsung i inni mają własne menedżery baterii. Jeśli HOP mimo to znika, ustaw tam „Bez ograniczeń” / autostart."),
                color = if (vendorTip != null) c.inkSecondary else c.inkTertiary,
            )
        }
        BlockDivider()
        // Sits outside the background section, so it shows whether or not background running is
        // enabled, and is stored in prefs like the other UiPrefs flags.
        NoteToggle(
            icon = G.BATTERY,
            title = tr("Oszczędzaj przy słabej baterii"),
            note = tr("Poniżej 15 % (bez ładowania) HOP sam przechodzi na oszczędzanie."),
            checked = ui.autoSaver,
            onToggle = { v -> prefs.update { it.copy(autoSaver = v) } },
        )
    }
}

/* ─── Prywatność: znajomi w pobliżu + lokalizacja SOS + zablokowani ─────────── */

@Composable
private fun PrivacyPage(state: HopUiState, ui: UiPrefs, controller: HopController, prefs: AppPrefs, onBlocked: () -> Unit, enter: Boolean) {
    val s = state.settings

    Block(null, Modifier.staggerIn(0, enter)) {
        // Nearby-friend alerts are a UiPrefs flag and go through prefs.update.
        NoteToggle(
            icon = G.NEARBY,
            title = tr("Powiadom, gdy znajomy pojawi się w pobliżu"),
            note = tr("Gdy kontakt po co najmniej 30 min nieobecności znów jest w Twojej sieci mesh (nie przez internet). Najwyżej raz na 2 godziny na osobę i 5 razy dziennie. Możesz to wyłączyć dla wybranych osób w informacjach o kontakcie."),
            checked = ui.nearbyFriends,
            onToggle = { v -> prefs.update { it.copy(nearbyFriends = v) } },
        )
        BlockDivider()
        // SOS location for contacts added by code is part of the mesh settings, so it goes through
        // controller.updateSettings instead of prefs.
        NoteToggle(
            icon = G.ALARM,
            title = tr("Wysyłaj lokalizację SOS także kontaktom dodanym kodem (bez skanu na żywo)"),
            note = tr("Wyłączone: Twój SOS przez internet, z lokalizacją, dostają tylko kontakty, których kod zeskanowałeś przy spotkaniu. Włączone: także kontakty dodane z wklejonego lub przesłanego kodu — ale taki kod mógł wysłać każdy, kto podaje się za tę osobę."),
            checked = s.sosLocationUnverified,
            onToggle = { v -> controller.updateSettings { it.copy(sosLocationUnverified = v) } },
        )
    }
    Spacer(Modifier.height(Space.s24))
    Block(null, Modifier.staggerIn(1, enter)) {
        // liczba zablokowanych kontaktów; stuknięcie otwiera ich listę
        val blockedCount = state.contacts.count { it.blocked }
        // blockedCount is recounted from state.contacts on every recomposition and shown as the
        // subtitle, e.g. "0" when nobody is blocked; the row always navigates through onBlocked.
        BlockRow(
            g = G.CLOSE,
            title = tr("Zablokowani"),
            onClick = onBlocked,
            subtitle = blockedCount.toString(),
        )
    }
}

/* ─── Wygląd: motyw + kontrast + animacje ───────────────────────────────────── */

@Composable
private fun AppearancePage(ui: UiPrefs, prefs: AppPrefs, enter: Boolean) {
    // All three options are UiPrefs flags written through prefs.update; the page reads no mesh
    // state.
    Block(null, Modifier.staggerIn(0, enter)) {
        NoteToggle(
            icon = G.EYE,
            title = tr("Ciemny motyw"),
            note = tr("Wygodniejszy w nocy."),
            checked = ui.darkTheme,
            onToggle = { v -> prefs.update { it.copy(darkTheme = v) } },
        )
        BlockDivider()
        NoteToggle(
            icon = G.FULLSCREEN,
            title = tr("Wysoki kontrast (słońce)"),
            note = tr("Jaśniejszy tekst, grubsze linie, wszystkie statusy opisane."),
            checked = ui.highContrast,
            onToggle = { v -> prefs.update { it.copy(highContrast = v) } },
        )
        BlockDivider()
        NoteToggle(
            icon = G.PAUSE,
            title = tr("Ogranicz animacje"),
            note = null,
            checked = ui.reducedMotion,
            onToggle = { v -> prefs.update { it.copy(reducedMotion = v) } },
        )
    }
}

/* ─── O aplikacji: wersja (Easter egg deweloperski) + prywatność + kontakt ──── */

@Composable
private fun AboutPage(ui: UiPrefs, prefs: AppPrefs, enter: Boolean) {
    val c = Hop.c
    val appCtx = LocalContext.current
    // Read once while the page stays composed; a failed lookup or a null versionName both show
    // "?".
    val version = remember {
        runCatching { appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName }.getOrNull() ?: "?"
    }

    // 7 stuknięć w wersję włącza tryb deweloperski HOP-a (Easter egg)
    var taps by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxWidth().staggerIn(0, enter), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            painter = painterResource(if (c.isDark) R.drawable.hop_logo else R.drawable.hop_logo_light),
            contentDescription = "HOP",
            modifier = Modifier.height(56.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(Space.s8))
        Text(tr("Wersja {0}", version), style = Hop.t.body, color = c.inkSecondary,
            modifier = Modifier
                .heightIn(min = 48.dp) // minimalny cel dotyku 48 dp
                .padding(horizontal = Space.s16, vertical = 12.dp)
                .clickable {
                    // taps lives only while this page is composed, so leaving the page resets the
                    // count. The preference is written on the seventh tap; once devMode is set,
                    // further taps keep counting but write nothing.
                    taps++
                    if (taps >= 7 && !ui.devMode) prefs.update { it.copy(devMode = true) }
                },
            textAlign = TextAlign.Center,
        )
        // od 3. stuknięcia podpowiadamy, ile zostało
        if (!ui.devMode && taps in 3..6) {
            // Remaining taps are 7 - taps, e.g. 3 after four taps; the hint is hidden before the
            // third tap and after devMode turns on.
            Text(tr("Jeszcze {0}\u2026", 7 - taps), style = Hop.t.labelS, color = c.inkTertiary,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
        // Requires both the flag and seven taps during this visit, so the label appears right
        // after unlocking but not when the page is reopened with devMode already set.
        if (ui.devMode && taps >= 7) {
            Text(tr("Deweloper"), style = Hop.t.labelS, color = c.cyan)
        }
    }
    Spacer(Modifier.height(Space.s24))

    Block(null, Modifier.staggerIn(1, enter)) {
        // The policy page language follows I18n.lang, Polish or English; runCatching swallows the
        // exception when no activity can open the link.
        BlockRow(
            g = G.LOCK,
            title = tr("Polityka prywatności"),
            subtitle = null,
            onClick = {
                val url = if (I18n.lang == "pl") "https://hop.example/prywatnosc.html"
                else "https://hop.example/en/privacy.html"
                runCatching { appCtx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            },
        )
        BlockDivider()
        // ACTION_SENDTO with a mailto URI limits matching apps to mail clients; a failure to start
        // is swallowed the same way.
        BlockRow(
            g = G.SEND,
            title = tr("Napisz do nas"),
            subtitle = "pomoc@hop.example",
            onClick = {
                runCatching { appCtx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:pomoc@hop.example"))) }
            },
        )
    }
    // The font names are passed as the tr placeholder argument rather than being part of the
    // translated string.
    BlockNote(
        tr("Fonty: {0}", "Bricolage Grotesque, Martian Mono (SIL OFL 1.1)"),
        color = c.inkTertiary,
        modifier = Modifier.padding(top = Space.s8),
    )
}

// ─── Uśpienie w tle — wskazówki producenta ───

fun batteryVendorTip(): VendorTip? {
    // A non-null VendorPreview.manufacturer replaces both the manufacturer and the brand passed to
    // VendorTips.of; otherwise the device's Build values are used.
    val preview = VendorPreview.manufacturer
    return VendorTips.of(preview ?: Build.MANUFACTURER, preview ?: Build.BRAND)
}

/** Wskazówka ustawień baterii dla danego producenta. */
fun vendorTipText(vendor: Vendor): String? = when (vendor) {
    // The when covers every Vendor entry, so a new vendor needs a text here.
    Vendor.HUAWEI -> tr("Huawei: Uruchamianie aplikacji → HOP → Zarządzaj ręcznie, włącz wszystkie 3.")
    Vendor.HONOR -> tr("Honor: Uruchamianie aplikacji → HOP → Zarządzaj ręcznie, włącz wszystkie 3.")
    Vendor.XIAOMI -> tr("Xiaomi: Autostart → HOP włączony; Oszczędzanie baterii → Bez ograniczeń.")
    Vendor.SAMSUNG -> tr("Samsung: Bateria → Bez ograniczeń; HOP nie może być na liście usypianych aplikacji.")
}

/** Próbuje kolejno znanych ekranów producenta `(pakiet, klasa)`; gdy żaden się nie otworzy,
 *  otwiera systemowe ustawienia baterii aplikacji. */
internal fun openVendorBatterySettings(context: Context, tip: VendorTip?) {
    // Pairs are tried in order; the return inside the inline runCatching runs only when
    // startActivity did not throw, so the first screen that opens ends the function and a failing
    // one moves on. NEW_TASK allows starting from any Context. A null tip or an empty screens list
    // goes straight to the fallback.
    for ((pkg, cls) in tip?.screens ?: emptyList()) {
        runCatching { context.startActivity(Intent().setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
    }
    // Reached only when no vendor screen could be started.
    openAppBatterySettings(context)
}
