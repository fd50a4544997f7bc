/*
 * Renders the internet settings screen and the small internet status widgets used elsewhere.
 * InternetScreen reads settings from UiPrefs and connection state from GridUi, and every radio
 * row, toggle, segment and save button writes back through prefs.update with a copied settings
 * value, so what the screen shows changes only once the new UiPrefs comes back in. Local state is
 * limited to the relay text field and the hidden-ads sheet flag. The relay text is re-parsed on
 * each edit and stored only when it is blank or parses. GridSwitchCard, GridSwitch and GridPill
 * derive colors and labels from GridUi and a fraction, megabytes formats byte counts, and
 * HiddenAdsSheet lists hidden partners and posts and passes the chosen key to onReveal.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.UiPrefs
import app.hop.android.i18n.tr
import app.hop.android.model.GridUi
import app.hop.android.partner.FeedPolicy
import app.hop.android.partner.PartnerChoices
import app.hop.android.push.PushManager
import app.hop.android.real.InternetTransport
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockFold
import app.hop.android.ui.components.BlockNote
import app.hop.android.ui.components.BlockNoteToggle
import app.hop.android.ui.components.BlockRadioRow
import app.hop.android.ui.components.BlockRow
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.Segmented
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.components.staggerIn
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

import java.util.Locale

/**
 * Ekran "Internet": tryb łączenia, opcje (push, ogłoszenia partnerów, most dla innych),
 * opis prywatności i adres przekaźnika.
 *
 * @param grid stan połączenia z internetem ([GridUi]).
 * @param ui aktualne ustawienia ([UiPrefs]) – tryb, most, limit.
 * @param prefs zapis ustawień – stad wszystkie przelaczniki ([AppPrefs]).
 * @param onBack powrót z ekranu.
 * @param choices wybory użytkownika dotyczące ogłoszeń partnerów (ukryte ogłoszenia).
 * @param onReveal callback odkrycia jednego ukrytego wpisu (klucz z [PartnerChoices]).
 *   Wywoływany przy "Pokaż ponownie".
 * @param manager [PushManager]; `null` ukrywa powierzchnie push.
 */
@Composable
fun InternetScreen(
    grid: GridUi,
    ui: UiPrefs,
    prefs: AppPrefs,
    onBack: () -> Unit,
    choices: PartnerChoices = PartnerChoices(),
    onReveal: (String) -> Unit = {},
    manager: PushManager? = null,
) {
    val c = Hop.c
    // Uses plain remember rather than rememberSaveable, so an open hidden-ads sheet is not
    // restored after the activity is recreated, while relayText below is.
    var showHidden by remember { mutableStateOf(false) }
    // Pole adresu przekaźnika; zapisywane dopiero przyciskiem.
    var relayText by rememberSaveable { mutableStateOf(ui.relay ?: "") }
    // The field is seeded from ui.relay only when it is first created, so a later change to
    // ui.relay does not overwrite typed text. Parsing is keyed on relayText and reruns only when
    // the text changes. A null result marks unparseable text, which selects the warning note and
    // blocks saving.
    val relay = remember(relayText) { InternetTransport.Relay.parse(relayText) }
    // Chooses which of the two SOS sentences appears in the privacy fold.
    val sosLocationUnverified = ui.mesh.sosLocationUnverified
    // Gates both the partner-ads and bridge toggles. Outside ALWAYS they show as off (checked is
    // the stored flag AND alwaysOn) and get alwaysOn as their last argument, while the stored
    // partnerAds and hub flags are left unchanged.
    val alwaysOn = ui.internetMode == InternetMode.ALWAYS

    // Flaga wejścia ekranu przekazywana do staggerIn.
    val entrance = remember { Entrances.first("internet") }

    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack) {
            Text(tr("Internet"), style = Hop.t.titleS, color = c.inkPrimary, modifier = Modifier.semantics { heading() })
        }
        Hairline()
        // weight(1f) gives the scrolling area all the height left below the header and hairline.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(top = Space.s16, bottom = Space.s32),
        ) {
            /* ── wstepniak: stan gridu + sens ── */
            Column(Modifier.padding(horizontal = Space.margin).staggerIn(0, entrance)) {
                // Called without onClick, so the pill here is display-only.
                GridPill(grid)
                /* Powod niepowodzenia pokazywany tylko podczas proby laczenia. */
                grid.problem?.takeIf { grid.connecting }?.let {
                    Spacer(Modifier.height(Space.s8))
                    Text(it, style = Hop.t.bodyS, color = c.amber)
                }
                Spacer(Modifier.height(Space.s12))
                Text(
                    tr("HOP działa bez internetu. Internet to dodatkowa droga — tylko gdy chcesz."),
                    style = Hop.t.body, color = c.inkSecondary,
                )
            }

            Spacer(Modifier.height(Space.s20))

            /* ── tryb ── */
            Block(tr("Kiedy używać internetu"), Modifier.staggerIn(1, entrance)) {
                // Each row writes only internetMode. Its selected state is read back from ui, so
                // the selection moves only after the preference update flows back.
                BlockRadioRow(tr("Wyłączony"), null, ui.internetMode == InternetMode.OFF) {
                    prefs.update { it.copy(internetMode = InternetMode.OFF) }
                }
                BlockDivider()
                BlockRadioRow(tr("Tylko do SOS"), null, ui.internetMode == InternetMode.SOS_ONLY) {
                    prefs.update { it.copy(internetMode = InternetMode.SOS_ONLY) }
                }
                BlockDivider()
                BlockRadioRow(tr("Zawsze włączony"), null, alwaysOn) {
                    prefs.update { it.copy(internetMode = InternetMode.ALWAYS) }
                }
            }
            // Used as an expression with no else branch, so it compiles only while these three
            // cases cover every InternetMode value.
            BlockNote(
                when (ui.internetMode) {
                    InternetMode.OFF -> tr("Tylko telefony w pobliżu. HOP nie łączy się z internetem.")
                    InternetMode.SOS_ONLY -> tr("Tylko na czas Twojego SOS: zweryfikowane kontakty dostaną alarm z pozycją.")
                    InternetMode.ALWAYS -> tr("Wiadomości i SOS dotrą do kontaktów, gdziekolwiek są.")
                },
                modifier = Modifier.staggerIn(1, entrance),
            )

            /* Oferta wlaczenia powiadomien push, gdy manager ja zglasza. */
            if (manager != null && manager.offer.collectAsState().value) {
                PushOfferCard(manager, Modifier.padding(horizontal = Space.s16).padding(top = Space.s16))
            }

            Spacer(Modifier.height(Space.s24))

            /* ── opcje: push, ogloszenia partnerow, most dla innych ── */
            Block(tr("Opcje"), Modifier.staggerIn(2, entrance)) {
                // Captured once so the divider checks below agree with whether the push rows were
                // drawn.
                val pushConfigured = manager?.configured == true
                if (manager?.configured == true) PushRows(grid, ui, manager)
                /* Ogloszenia partnerow tylko w buildzie z kanalem partnerskim. */
                if (FeedPolicy.built) {
                    // Dividers are drawn only between sections that actually render, so the block
                    // never starts with a divider.
                    if (pushConfigured) BlockDivider()
                    BlockNoteToggle(
                        G.PARTNER,
                        tr("Ogłoszenia partnerów"),
                        if (alwaysOn) tr("Do 3 ogłoszeń na górze „W pobliżu”. Lokalizacja nie wychodzi z telefonu.")
                        else tr("Dostępne, gdy internet jest zawsze włączony."),
                        ui.partnerAds && alwaysOn,
                        { enabled -> prefs.update { it.copy(partnerAds = enabled) } },
                        alwaysOn,
                    )
                    // Wiersz otwierajacy liste ukrytych ogloszen.
                    val hidden = choices.hiddenPosts.size + choices.hiddenPartners.size
                    // The count adds posts and partners; for example, 2 hidden posts and 1 hidden
                    // partner show "3". The sheet opens only from this row, so its empty message
                    // appears only if choices become empty while it is open.
                    if (hidden > 0) {
                        BlockDivider()
                        BlockRow(G.EYE, tr("Ukryte ogłoszenia"), hidden.toString(), { showHidden = true })
                    }
                }
                // For example, with no push manager and a build without the partner feed, no
                // divider is drawn and the bridge toggle is the block's first row.
                if (pushConfigured || FeedPolicy.built) BlockDivider()
                BlockNoteToggle(
                    G.FORWARDING,
                    tr("Most dla innych"),
                    if (alwaysOn) tr("Telefony obok bez internetu wyślą przez Ciebie zaszyfrowane wiadomości.")
                    else tr("Dostępne, gdy internet jest zawsze włączony."),
                    ui.hub && alwaysOn,
                    { enabled -> prefs.update { it.copy(hub = enabled) } },
                    alwaysOn,
                )
                // The limit controls exist only while the bridge is both stored as on and usable,
                // which matches the toggle's displayed state.
                if (ui.hub && alwaysOn) {
                    /* Dzienny limit danych mostu i dzisiejsze zuzycie. */
                    Column(Modifier.padding(
                        start = 60.dp,
                        end = 14.dp,
                        bottom = 14.dp,
                    )) {
                        Text(
                            tr("Dzienny limit danych na wiadomości innych"),
                            style = Hop.t.label, color = c.inkSecondary,
                        )
                        Spacer(Modifier.height(6.dp))
                        val limits = listOf(10, 20, 50)
                        Segmented(
                            limits.map { "$it MB" },
                            limits.indexOf(ui.hubLimitMb).coerceAtLeast(0),
                            { index -> prefs.update { it.copy(hubLimitMb = limits[index]) } },
                            Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(6.dp))
                        // The paused suffix and the amber color both follow grid.hubPaused, so
                        // they always appear together.
                        Text(
                            text = tr("Dziś przez internet: {0} z {1} MB",
                                megabytes(grid.bytesToday),
                                ui.hubLimitMb) +
                                if (grid.hubPaused) tr(" — limit osiągnięty, przenoszę już tylko Twoje wiadomości.") else "",
                            style = Hop.t.bodyS,
                            color = if (grid.hubPaused) c.amber else c.inkTertiary,
                        )
                    }
                }
            }

            Spacer(Modifier.height(Space.s24))

            /* ── przejrzystosc: co ktory kanal widzi i czego nie widzi + adres przekaznika ── */
            Block(null, Modifier.staggerIn(3, entrance)) {
                BlockFold(G.LOCK, tr("Prywatność")) {
                    // Entries keep insertion order: four fixed lines, then the push line, then the
                    // two partner-feed lines, each added only under its condition.
                    val privacyLines = buildList {
                        add(G.LOCK to tr("Treść zawsze zaszyfrowana end-to-end — przekaźnik i mosty jej nie przeczytają, ale jak każdy pośrednik widzą, które identyfikatory HOP wymieniają koperty, kiedy i jak duże."))
                        add(G.INFO to tr("Przekaźnik widzi Twój adres IP oraz kto pisze do kogo i kiedy. Operator sieci tego nie widzi (TLS)."))
                        add(G.ALARM to (if (sosLocationUnverified) tr("SOS przez internet trafia do Twoich zweryfikowanych kontaktów i — bo tak wybrałeś w Prywatności — do kontaktów dodanych kodem. Alarm do wszystkich w pobliżu idzie wyłącznie przez sieć mesh.") else tr("SOS przez internet trafia tylko do Twoich zweryfikowanych kontaktów. Alarm do wszystkich w pobliżu idzie wyłącznie przez sieć mesh.")))
                        add(G.MESH_ACTIVE to tr("„W pobliżu” i alarmy rozgłoszeniowe nigdy nie wychodzą do internetu."))
                        // Opis kanalu push tylko, gdy push jest skonfigurowany.
                        if (manager?.configured == true) {
                            add(G.CHATS to tr("Przekaźnik przechowuje wtedy token powiadomień tego telefonu razem z identyfikatorem Twojego klucza HOP (pseudonim — bez imienia, numeru i treści), do wyłączenia albo 60 dni bez połączenia. Google widzi tylko identyfikator instalacji aplikacji i czas wybudzenia."))
                        }
                        // Opis kanalu partnerskiego tylko w buildzie z ogloszeniami.
                        if (FeedPolicy.built) {
                            add(G.PARTNER to tr("Kanał ogłoszeń partnerów pobierasz z feed.example. Serwer nie zapisuje Twojego adresu IP ani identyfikatora — liczy tylko pobrania."))
                            add(G.PIN to tr("Bez dostępu do lokalizacji pokażemy tylko ogłoszenia dla całego kraju. HOP nie prosi o lokalizację dla ogłoszeń."))
                        }
                    }
                    // Each entry is a glyph and text pair, destructured per row.
                    privacyLines.forEach { (glyph, text) ->
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            Glyph(glyph, c.inkSecondary, size = 16.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier) {
                                // Wiersz push dostaje pogrubiona etykiete nad opisem.
                                if (glyph == G.CHATS) {
                                    Text(
                                        tr("Powiadomienia push"),
                                        color = c.inkSecondary,
                                        style = Hop.t.bodyS.copy(fontWeight = FontWeight.SemiBold),
                                    )
                                }
                                Text(
                                    text,
                                    style = Hop.t.bodyS,
                                    color = c.inkSecondary,
                                )
                            }
                        }
                    }
                }
                BlockDivider()
                // The trailing status is passed only while connected; otherwise it is null.
                BlockFold(G.LINK, tr("Przekaźnik"),
                    if (grid.connected) tr("połączony") else null) {
                    // Input is trimmed on every change, so leading or trailing spaces never reach
                    // parsing or storage.
                    Field(tr("Adres (tls://host:port)"), relayText, 160) { relayText = it.trim() }
                    Spacer(Modifier.height(6.dp))
                    // Order matters here. The blank case is tested before the parse result, so an
                    // empty field shows the explanation rather than the invalid-address note.
                    // After the null branch, relay is smart-cast to non-null for the TLS and pin
                    // checks.
                    val note = when {
                        relayText.isBlank() -> tr("Przekaźnik to węzeł HOP w internecie (np. hop-node --relay na serwerze). Przechowuje zaszyfrowane wiadomości, aż odbiorca się połączy.")
                        relay == null -> tr("Nieprawidłowy adres. Przykład: tls://przekaznik.example.org:7443")
                        !relay.tls -> tr("Bez TLS: używaj tylko z przekaźnikiem w Twojej sieci lub do testów.")
                        relay.pin != null -> tr("Połączenie TLS z przypiętym kluczem przekaźnika — żaden inny serwer się pod niego nie podszyje.")
                        else -> tr("Połączenie szyfrowane TLS, certyfikat sprawdzany.")
                    }
                    Text(
                        note,
                        style = Hop.t.bodyS,
                        color = if (relayText.isNotBlank() && (relay == null || !relay.tls)) c.amber else c.inkTertiary,
                    )
                    Spacer(Modifier.height(Space.s8))
                    // The unsaved text is compared with the stored relay, with null treated as
                    // empty. For example, a blank field with no stored relay counts as already
                    // saved.
                    val buttonLabel = if (relayText == (ui.relay ?: "")) {
                        if (grid.connected) tr("Połączono z przekaźnikiem") else tr("Zapisano")
                    } else {
                        tr("Zapisz przekaźnik")
                    }
                    SecondaryButton(
                        buttonLabel,
                        {
                            // Zapis tylko pustego pola (usuniecie) albo poprawnego adresu.
                            if (relayText.isBlank() || relay != null) {
                                // Blank text is stored as null, which removes the relay. Non-blank
                                // text that fails to parse makes the click do nothing; only the
                                // amber note signals it.
                                prefs.update { it.copy(relay = relayText.takeIf { text -> text.isNotBlank() }) }
                            }
                        },
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }

    // Drawn after the main column, outside the scrolling content.
    if (showHidden) {
        HiddenAdsSheet(choices, onReveal, onDismiss = { showHidden = false })
    }
}

/**
 * Karta grida: etykieta "Internet" (tap otwiera ustawienia) i [GridSwitch]
 * przelaczajacy tryb "zawsze wlaczony". Kolory przechodza do zieleni wedlug [fraction].
 */
@Composable
fun GridSwitchCard(grid: GridUi, fraction: Float, onToggle: (Boolean) -> Unit, openSettings: () -> Unit) {
    val c = Hop.c
    // Only ALWAYS counts as on, so SOS_ONLY shows the switch as off.
    val checked = grid.mode == InternetMode.ALWAYS
    // The Int argument is a percentage, so 50 rounds the ends into a pill at any height.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(shape)
            .background(c.surface1)
            .border(1.dp, lerp(c.lineStrong, gridGreen.copy(alpha = 0.6f), fraction), shape)
            .padding(start = 20.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label and the switch are separate touch targets. Tapping the label opens settings
        // and never toggles the mode.
        Text(tr("Internet"), style = Hop.t.titleS, color = lerp(c.inkPrimary, gridGreen, fraction),
            modifier = Modifier
                .clickable(
                    role = Role.Button,
                    onClickLabel = tr("Ustawienia internetu"),
                    onClick = openSettings,
                )
                .padding(end = 16.dp))
        GridSwitch(checked, onToggle, fraction)
    }
}

/** Przelacznik 60×34 dp z wcieciem 3 dp; gałka 28 dp przesuwa sie o 26 dp wedlug [fraction]. */
@Composable
fun GridSwitch(checked: Boolean, onChange: (Boolean) -> Unit, fraction: Float, modifier: Modifier = Modifier) {
    val track = lerp(Hop.c.lineStrong, gridGreen, fraction)
    Box(
        modifier
            .width(60.dp)
            .height(34.dp)
            .clip(RoundedCornerShape(50))
            .background(track)
            .toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .padding(3.dp),
    ) {
        Box(
            Modifier
                .graphicsLayer { translationX = fraction * 26.dp.toPx() }
                .size(28.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/** Pigulka stanu internetu; z [onClick] klikalna jako przycisk ustawien internetu. */
@Composable
fun GridPill(grid: GridUi, onClick: (() -> Unit)? = null) {
    val c = Hop.c
    // The first match wins. Being off the grid overrides everything, and connected is tested
    // before connecting. For example, SOS_ONLY with a relay set but no connection shows a neutral
    // grey label rather than the amber disconnected one.
    val (text, tint) = when {
        !grid.onGrid -> tr("Internet wyłączony") to c.inkSecondary
        grid.connected -> (if (grid.mode == InternetMode.SOS_ONLY) tr("Internet · SOS") else tr("Internet włączony")) to gridGreen
        grid.connecting -> tr("Internet · łączę…") to c.amber
        // Przekaznik ustawiony, ale brak polaczenia.
        !grid.relay.isNullOrBlank() ->
            if (grid.mode == InternetMode.SOS_ONLY) tr("Internet tylko do SOS") to c.inkSecondary
            else tr("Internet · rozłączony") to c.amber
        else -> tr("Internet · brak przekaźnika") to c.amber
    }
    val shape = RoundedCornerShape(50)
    // Kept as a var so clickable is chained only when onClick is given.
    var base = Modifier
        .clip(shape)
        .background(c.surface1)
        .border(1.dp, c.lineStrong, shape)
    if (onClick != null) {
        // Because it is added after the clip, the click ripple stays inside the pill. The padding
        // added later on the row still falls within the clickable area.
        base = base.clickable(
            onClickLabel = tr("Ustawienia internetu"),
            role = Role.Button,
            onClick = onClick,
        )
    }
    Row(
        base.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(tint))
        Spacer(Modifier.width(8.dp))
        Text(text, color = tint, style = Hop.t.chip)
        // Dopisek, gdy telefon dziala jako most dla innych.
        if (grid.hub && grid.connected && !grid.hubPaused) {
            Spacer(Modifier.width(8.dp))
            Text(tr("· most"), color = AdPalette.threadA, style = Hop.t.chip)
        }
    }
}

/** Bajty jako megabajty z jednym miejscem po przecinku (format polski). */
fun megabytes(bytes: Long) =
    String.format(Locale("pl"), "%.1f MB", bytes / 1024.0 / 1024.0)

/**
 * Panel "Ukryte ogłoszenia": lista ukrytych partnerow i pojedynczych ogloszen,
 * kazde z akcja "Pokaż ponownie".
 *
 * @param choices ukryte wpisy ([PartnerChoices.hiddenPartners], [PartnerChoices.hiddenPosts]).
 * @param onReveal callback odkrycia (klucz wpisu z mapy).
 * @param onDismiss zamkniecie sheetu.
 */
@Composable
private fun HiddenAdsSheet(
    choices: PartnerChoices,
    onReveal: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Hop.c
    HopSheet(onDismiss) {
        Text(tr("Ukryte ogłoszenia"), style = Hop.t.title, color = c.inkPrimary)
        Spacer(Modifier.height(Space.s8))
        /* Partnerzy najpierw, potem pojedyncze ogloszenia. */
        val partners = choices.hiddenPartners
            .map { (key, name) -> key to tr("Ogłoszenia partnera {0}", name) }
        // Partners and posts are each mapped to a key plus display line, and concatenating them
        // keeps all partners above all posts. The key, not the line, is what goes to onReveal.
        val posts = choices.hiddenPosts
            .map { (key, title) -> key to "„$title”" }  // tytul w cudzyslowie
        val rows = partners + posts
        // With no rows the message is shown, and the forEach below draws nothing.
        if (rows.isEmpty()) {
            Text(
                tr("Nic nie ukryto."),
                style = Hop.t.body, color = c.inkSecondary,
            )
        }
        // Each row, including the last, is followed by a hairline.
        rows.forEach { (key, line) ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(line, style = Hop.t.body, color = c.inkPrimary, modifier = Modifier.weight(1f))
                // The lambda captures this row's key, so each button reveals only its own entry.
                TextAction(
                    tr("Pokaż ponownie"),
                    { onReveal(key) },
                    c.blue, Hop.t.label,
                )
            }
            Hairline()
        }
    }
}
