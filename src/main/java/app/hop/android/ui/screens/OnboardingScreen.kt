/*
 * Runs a paged Compose onboarding flow. A horizontal pager walks through the eight entries from
 * pages(): animated intro pages, then the name page, the permissions page and the internet-sharing
 * choice. The name and the internet toggle are saveable state owned by OnboardingScreen. They
 * reach onFinish only from the permission-request callback, and only when the name is not blank.
 * Paging, swiping and the Next button all defer to OnboardingGate, and a keyed effect scrolls back
 * whenever the gate reports a page. The shared settled flag replays the animations each time a
 * page becomes current, and reduced motion snaps them to their end state.
 */
package app.hop.android.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.R
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.real.Permissions
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * These constants index into the list built by pages(), and the permissions page uses the literal
 * 6. Reordering that list means updating all of them together.
 */
private const val GRID_PAGE = 7   // wybór internetu przez sieć
private const val NAME_PAGE = 5   // imię
private const val SOS_PAGE = 4    // strona SOS

/**
 * The texts go through tr at call time, so calling this again after a language change returns
 * translated pages. Only the first entry fills accent, so only page 0 shows the second, blue
 * headline line.
 */
private fun pages(): List<Page> = listOf(
    Page(tr(""), tr("Zero zasięgu?"), tr("Wiadomość i tak dotrze."), tr("Telefony obok łączą się same — bez zasięgu i bez karty SIM.")),
    Page(tr("Koncert · 40 000 osób"), tr("Skacze przez telefony obok."), body = tr("Przeskakuje z telefonu na telefon, aż dotrze do celu.")),
    Page(tr(""), tr(""), body = tr("")),
    Page(tr("Szyfrowanie end-to-end"), tr(""), body = tr("Otworzy ją tylko adresat. Po drodze widać jedynie kopertę: identyfikatory, czas i rozmiar.")),
    Page(tr("Awaria · brak prądu i sieci"), tr(""), body = tr("Przytrzymaj 2 sekundy — alarm dotrze do każdego telefonu w pobliżu.")),
    Page(tr("Bez numeru i e‑maila"), tr("Jak masz na imię?"), body = tr("")),
    // Strona zgód.
    Page(tr("Prawie gotowe"), tr("")),
    // Strona wyboru internetu przez sieć.
    Page(tr(""), tr("")),
)

/**
 * Onboarding: strony z animowanymi scenami, potem zgody i wybór internetu.
 * Kończy się wywołaniem `onFinish(name, internetBonus)`.
 */
@Composable
fun OnboardingScreen(initialName: String = "", initialInternet: Boolean = false, onFinish: (String, Boolean) -> Unit) {
    val c = Hop.c
    // Strony przebudowywane przy zmianie języka — inaczej treść zostaje w języku startu.
    val lang = I18n.lang
    val pages = remember(lang) { pages() }
    // The page count comes from a lambda, so it follows the size of the list rebuilt for each
    // language.
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the name and the internet choice across recreation. initialName and
    // initialInternet are read only when no saved value exists yet.
    var name by rememberSaveable { mutableStateOf(initialName) }
    // Domyślnie wyłączone.
    var internetOn by rememberSaveable { mutableStateOf(initialInternet) }
    // The last index is GRID_PAGE, the internet choice. That is where the bottom button changes
    // from Next to the permission request.
    val lastPage = pager.currentPage == pages.lastIndex
    // nameEmpty serves as an effect key instead of name. The gate check therefore reruns when the
    // name flips between blank and filled, not on every keystroke.
    val nameEmpty = name.isBlank()

    // Niedozwolona pozycja pagera (np. za stroną imienia bez imienia) sama się koryguje.
    LaunchedEffect(pager.currentPage, nameEmpty) {
        // backTo yields a page index or null, and only a non-null result starts a scroll. Landing
        // on the new page changes the key, so the check runs again there.
        OnboardingGate.backTo(pager.currentPage, name)?.let { pager.animateScrollToPage(it) }
    }
    // System back przechodzi po stronach zamiast zamykać onboarding jednym dotknięciem.
    BackHandler(enabled = pager.currentPage > 0) { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } }

    // Tło ciemnieje wokół strony SOS.
    val night = (1f - abs(pager.currentPage + pager.currentPageOffsetFraction - SOS_PAGE)).coerceIn(0f, 1f)
    // night is 1 on the SOS page and falls linearly to 0 one page away. For example, page 3
    // dragged halfway (3.5) gives 1 - 0.5 = 0.5, and page 6 gives 0. The background and the
    // secondary ink blend toward the night colors by that factor.
    val bg = lerp(c.bgBase, AdPalette.night, night)
    val inkSecondary = lerp(c.inkSecondary, Color(0xFFB8C4D9), night)

    Column(
        Modifier.fillMaxSize().background(bg).imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Jasny wariant logo tylko w jasnym motywie, poza ciemną sceną.
        Box(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Above half of the night blend the dark-scene logo is used, so the swap happens
            // midway through a swipe into or out of the SOS page.
            Image(
                painterResource(if (night > 0.5f || c.isDark) R.drawable.hop_logo else R.drawable.hop_logo_light),
                "", Modifier.align(Alignment.Center).height(30.dp), contentScale = ContentScale.Fit,
            )
            // Skip is offered only before the name page and jumps straight to NAME_PAGE, so the
            // user skips the intro scenes but still reaches the name field.
            if (pager.currentPage < NAME_PAGE) {
                Box(Modifier.align(Alignment.CenterEnd)) {
                    TextAction(tr("Pomiń"), { scope.launch { pager.animateScrollToPage(NAME_PAGE) } }, inkSecondary)
                }
            }
        }

        // weight(1f) gives the pager all the height between the logo bar and the bottom controls.
        // imePadding on the parent Column shrinks that height when the keyboard opens.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f),
            // Przesuwanie blokuje ta sama bramka co przycisk „Dalej”.
            userScrollEnabled = OnboardingGate.swipeEnabled(pager.currentPage, name),
        ) { idx ->
            val p = pages[idx]
            // settled is true only for the current page. Child animations restart whenever their
            // page becomes current. Neighbouring pages visible mid-swipe keep whatever state they
            // last reached.
            val settled = pager.currentPage == idx
            // Treść przewijana: formularz z klawiaturą może przerosnąć ekran.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // For example, maxHeight 700dp gives 450dp. A height of 500dp would give 250dp,
                // which is raised to 280dp, and 900dp would give 650dp, which is capped at 470dp.
                val cardH = (maxHeight - 250.dp).coerceIn(280.dp, 470.dp)
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = Space.margin),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(Space.s8))
                    // The SOS page gets the highlighted chip colors so that the chip stays
                    // readable on the darkened background.
                    Chip(p.chip, settled, highlighted = idx == SOS_PAGE)
                    Spacer(Modifier.height(Space.s16))
                    Headline(
                        p.title,
                        settled,
                        Hop.t.hero.copy(color = if (idx == SOS_PAGE) Color.White else c.inkPrimary),
                    )
                    p.accent?.let {
                        Spacer(Modifier.height(6.dp))
                        // delayWords is the title's split count, so the accent line's timing
                        // continues after the title's last piece instead of starting alongside it.
                        Headline(it, settled, Hop.t.titleL.copy(color = c.blue), delayWords = p.title.split(*charArrayOf()).size)
                    }
                    // Pages 0 to 4 each map to one scene. The when needs no else branch because
                    // idx is below NAME_PAGE here.
                    if (idx < NAME_PAGE) {
                        Box(Modifier.fillMaxWidth().height(cardH).padding(vertical = Space.s8)) {
                            when (idx) {
                                0 -> SceneNoSignal(settled)
                                1 -> SceneHops(settled)
                                2 -> SceneWaits(settled)
                                3 -> SceneSealed(settled)
                                4 -> SceneSos(settled)
                            }
                        }
                    } else if (idx == NAME_PAGE) {
                        // Scena strony imienia jest niższa, żeby pole nazwy mieściło się na ekranie.
                        Box(Modifier.fillMaxWidth().height((cardH - 90.dp).coerceAtLeast(220.dp))) { SceneYou(settled, name) }
                    }
                    // The body starts fading in 450 ms after the page settles, later than the chip
                    // and the headline, which start at once.
                    if (p.body.isNotEmpty()) {
                        FadeIn(settled, delayMs = 450) {
                            Text(
                                p.body,
                                color = if (idx == SOS_PAGE) Color(0xFFB8C4D9) else c.inkSecondary,
                                style = Hop.t.bodyL,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    if (idx == NAME_PAGE) {
                        Spacer(Modifier.height(Space.s20))
                        Box(Modifier.fillMaxWidth()) {
                            // Every edit writes straight into name, which feeds the gate checks,
                            // the nameEmpty effect key and the value passed to onFinish.
                            Field(tr(""), name, 40, { name = it })
                        }
                    }
                    // Strona zgód.
                    if (idx == 6) PermissionsList(settled)
                    // GridChoice gets the value and a setter instead of its own state, so the
                    // choice stays here and reaches onFinish.
                    if (idx == GRID_PAGE) GridChoice(internetOn, { internetOn = it }, settled, cardH)
                    Spacer(Modifier.height(Space.s24))
                }
            }
        }

        Column(Modifier.padding(Space.margin), horizontalAlignment = Alignment.CenterHorizontally) {
            PageIndicator(pager.currentPage, pages.size)
            Spacer(Modifier.height(Space.s20))
            // Po odpowiedzi na prośbę o uprawnienia onboarding się kończy, o ile imię jest podane;
            // bez imienia wracamy na jego stronę.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                // The callback does not look at which permissions were granted. It only checks the
                // name again, then finishes with the name trimmed of surrounding whitespace.
                if (name.isBlank()) scope.launch { pager.animateScrollToPage(NAME_PAGE) } else onFinish(name.trim(), internetOn)
            }
            // Ostatnia strona prosi o uprawnienia; poprzednie tylko przesuwają.
            if (lastPage) {
                PrimaryButton(
                    tr(""),
                    {
                        // A blank name sends the user back to NAME_PAGE instead of requesting
                        // permissions, so the request starts only with a name present.
                        if (name.isBlank()) scope.launch { pager.animateScrollToPage(NAME_PAGE) } else launcher.launch(Permissions.required().toTypedArray())
                    },
                    Modifier.fillMaxWidth(),
                )
            } else {
                // canLeave enables or disables Next for the current page and uses the same gate
                // object as the swipe lock.
                val canGo = OnboardingGate.canLeave(pager.currentPage, name)
                PrimaryButton(tr("Dalej"), { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } }, Modifier.fillMaxWidth(), canGo)
            }
        }
    }
}

@Composable
private fun Chip(text: String, settled: Boolean, highlighted: Boolean) {
    // The chip fades in with no delay and a smaller 8dp rise than the default.
    FadeIn(settled, 0, 8.dp) {
        // RoundedCornerShape(50) is percent-based, which gives a pill shape.
        val shape = RoundedCornerShape(50)
        Text(
            text,
            style = Hop.t.chip,
            color = if (highlighted) Color(0xFFC9D6EA) else Color(0xFF3A4A63),
            modifier = Modifier
                .background(if (highlighted) Color(0xFF16233A) else Color.White, shape)
                .border(1.5.dp, if (highlighted) Color(0xFF2A3A58) else Color(0xFFE4E9F1), shape)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}

@Composable
private fun Headline(text: String, settled: Boolean, style: TextStyle, delayWords: Int = 0) {
    // The text is split into pieces that animate on one shared timeline. The full text is still
    // exposed once for accessibility.
    val words = text.split(*charArrayOf())
    val reduced = Hop.motion.reduced
    // The start value is fixed by reduced at first composition: fully shown with reduced motion,
    // hidden otherwise.
    val a = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(settled, reduced) {
        if (reduced) { a.snapTo(1f); return@LaunchedEffect }
        if (settled) {
            // Resetting to 0 each time the page settles replays the reveal whenever the user comes
            // back to the page.
            a.snapTo(0f)
            // 90 ms na każde słowo plus 900 ms na ostatnie.
            a.animateTo(1f, tween((words.size + delayWords) * 90 + 900, easing = LinearEasing))
        }
    }
    // Wspólna oś postępu; każde słowo zajmuje na niej własny odcinek.
    val t = a.value
    // span rescales t so that piece i gets the window from (i + delayWords) * 0.09 to 0.45 past
    // that. For example, with 3 pieces and no delay, span is 0.72 and the duration is 1170 ms.
    // Piece 0 covers 0 to 0.45 and piece 2 covers 0.18 to 0.63, so all finish before t reaches 1.
    val span = 0.45f + (words.size + delayWords) * 0.09f
    FlowRow(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            heading()
            contentDescription = text
        },
        horizontalArrangement = Arrangement.Center,
    ) {
        words.forEachIndexed { i, word ->
            val start = (i + delayWords) * 0.09f
            val wt = easeOut(prog(t * span, start, 0.45f + start))
            Text(
                text = if (i < words.lastIndex) "$word " else word,
                style = style,
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer {
                    alpha = wt
                    // Each piece rises 18dp into place while it fades in. This is done in
                    // graphicsLayer, so layout does not change during the animation.
                    translationY = (1f - wt) * 18.dp.toPx()
                },
            )
        }
    }
}

@Composable
private fun FadeIn(settled: Boolean, delayMs: Int, offsetY: Dp = 12.dp, content: @Composable () -> Unit) {
    val reduced = Hop.motion.reduced
    val a = remember { Animatable(if (reduced) 1f else 0f) }
    // Each time settled turns true, the content resets to hidden, waits delayMs and then animates
    // in over 420 ms. When settled turns false nothing is launched, so the content stays as it
    // was.
    LaunchedEffect(settled, reduced) {
        if (reduced) { a.snapTo(1f); return@LaunchedEffect }
        if (settled) {
            a.snapTo(0f); delay(delayMs.toLong())
            a.animateTo(1f, tween(420))
        }
    }
    // easeOut is applied inside graphicsLayer, so each animation frame updates only the drawing
    // layer and not layout.
    Box(Modifier.graphicsLayer {
        val t = easeOut(a.value)
        alpha = t
        translationY = (1f - t) * offsetY.toPx()
    }) { content() }
}

@Composable
private fun PermissionsList(settled: Boolean) {
    val c = Hop.c
    Spacer(Modifier.height(Space.s16))
    FadeIn(settled, delayMs = 300) { Text(tr("Każde ma jeden cel:"), style = Hop.t.bodyL, color = c.inkSecondary, textAlign = TextAlign.Center) }
    Spacer(Modifier.height(Space.s12))
    val rows = listOf(
        Triple(G.MESH_ACTIVE, tr("Urządzenia w pobliżu"), tr("znaleźć telefony HOP obok. Nie śledzi lokalizacji.")),
        Triple(G.INFO, tr("Powiadomienia"), tr("")),
        Triple(G.SCAN, tr("Aparat"), tr("")),
        Triple(G.PIN, tr("Lokalizacja"), tr("")),
        Triple(G.FORWARDING, tr(""), tr("")),
    )
    // The rows appear one after another, 120 ms apart from 450 ms: at 450, 570, 690, 810 and 930
    // ms, after the intro line at 300 ms.
    rows.forEachIndexed { i, (icn, t, d) ->
        FadeIn(settled, delayMs = 450 + i * 120) { PermissionRow(icn, c, t, d) }
    }
}

@Composable
private fun PermissionRow(icn: G, c: HopColors, title: String, desc: String) {
    // Top alignment keeps the icon level with the title when the description wraps onto several
    // lines.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        Glyph(icn, c.blue, size = 22.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, style = Hop.t.bodyStrong, color = c.inkPrimary)
            Text(desc, style = Hop.t.body, color = c.inkSecondary)
        }
    }
}

/**
 * Wskaźnik pozycji: kropki na jednej linii. Przebyty odcinek rysowany gradientem, reszta
 * przerywaną linią; osiągnięte kropki wypełnione, bieżąca większa, dalsze puste.
 */
@Composable
private fun PageIndicator(current: Int, count: Int) {
    val c = Hop.c
    Canvas(
        Modifier.width((count * 22).dp).height(12.dp)
            .semantics {
                // tr formats the description with the 1-based current page and the total count.
                contentDescription = tr("", current + 1, count)
            },
    ) {
        // coerceAtLeast(1) avoids a division by zero when count is 1. With 8 pages the canvas is
        // 176dp wide and the gap is about 25.1dp.
        val gap = size.width / (count - 1).coerceAtLeast(1)
        val cy = size.height / 2f
        // Dot centers are clamped 5px inside each edge, so the first and last dots sit inside the
        // canvas instead of on its border.
        fun dotX(i: Int) = (i * gap).coerceIn(5f, size.width - 5f)
        for (i in 0 until count - 1) {
            val p0 = Offset(dotX(i), cy); val p1 = Offset(dotX(i + 1), cy)
            // Segments to the left of the current dot are drawn as a solid gradient. The rest are
            // dashed, 4px on and 4px off.
            if (i < current) {
                drawLine(Brush.horizontalGradient(listOf(AdPalette.threadA, AdPalette.threadB)), p0, p1, strokeWidth = 2.dp.toPx())
            } else {
                drawLine(c.lineStrong, p0, p1, strokeWidth = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
            }
        }
        repeat(count) { i ->
            val p = Offset(dotX(i), cy)
            // Passed dots are filled with threadB at 3.5dp and the current dot with threadA at
            // 4.5dp. Later dots are 3dp outlines.
            if (i <= current) {
                drawCircle(
                    if (i == current) AdPalette.threadA else AdPalette.threadB,
                    radius = (if (i == current) 4.5f else 3.5f).dp.toPx(),
                    center = p,
                )
            } else {
                drawCircle(c.lineStrong, radius = 3.dp.toPx(), center = p, style = Stroke(width = 1.5f.dp.toPx()))
            }
        }
    }
}

@Composable
private fun GridChoice(internetOn: Boolean, onChange: (Boolean) -> Unit, settled: Boolean, cardH: Dp) {
    val c = Hop.c
    val reduced = Hop.motion.reduced
    // p moves between 0 and 1 over 900 ms, or jumps at once with reduced motion. The scene, labels
    // and switch all read p rather than the boolean, so they move in step.
    val p by animateFloatAsState(
        if (internetOn) 1f else 0f,
        tween(if (reduced) 0 else 900), label = "grid",
    )
    // The scene is 110dp shorter than the card height to leave room for the switch and the texts,
    // and never shorter than 220dp.
    Box(Modifier.fillMaxWidth().height((cardH - 110.dp).coerceAtLeast(220.dp))) { SceneGrid(settled, p) }
    Spacer(Modifier.height(Space.s12))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        GridSwitch(internetOn, onChange, p)
        Spacer(Modifier.width(16.dp))
        Box {
            // The two labels overlap in one Box and crossfade. The first fades out while sliding
            // 10dp down, and the second fades in from 10dp above.
            Text(tr(""), style = Hop.t.titleL, color = c.inkPrimary,
                modifier = Modifier.graphicsLayer { alpha = 1f - p; translationY = p * 10.dp.toPx() })
            Text(tr("także internet"), style = Hop.t.titleL, color = gridGreen,
                modifier = Modifier.graphicsLayer { alpha = p; translationY = (1f - p) * -10.dp.toPx() })
        }
    }
    Spacer(Modifier.height(Space.s12))
    // This text reads internetOn directly, so it swaps at once while the labels above are still
    // animating.
    Text(
        if (internetOn) tr("") else tr(""),
        color = c.inkSecondary, style = Hop.t.bodyL, textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
    Text(tr(""),
        color = c.inkTertiary, style = Hop.t.bodyS, textAlign = TextAlign.Center)
}

@Composable
private fun GridSwitch(on: Boolean, onChange: (Boolean) -> Unit, p: Float) {
    val c = Hop.c
    val knob = 38.dp
    val trackW = 84.dp
    // travel = 84 - 38 - 8 = 38dp. That is the track width minus the knob and the 4dp padding on
    // each side, the distance the knob covers from off to on.
    val travel = trackW - knob - 8.dp
    // The track color blends by p, so it turns green gradually along with the knob's movement.
    val track = lerp(c.lineStrong, gridGreen, p)
    Box(
        Modifier.width(trackW).height(46.dp)
            .background(track, RoundedCornerShape(50))
            .semantics {
                // toggleable adds click handling and the Switch role. It passes the negated value
                // to onChange, and the caller decides whether to store it.
                contentDescription = if (on) tr("Internet włączony") else tr("")
            }
            .toggleable(value = on, role = Role.Switch, onValueChange = onChange)
            .padding(4.dp),
    ) {
        // The knob moves by p times travel as a draw-time translation, so it slides with the
        // animation and causes no relayout.
        Box(
            Modifier
                .graphicsLayer { translationX = p * travel.toPx() }
                .size(knob)
                .background(Color.White, CircleShape),
        )
    }
}

/** One pager page: a chip label, a title line with an optional accent part, and a body beneath it. */
private data class Page(val chip: String, val title: String, val accent: String? = null, val body: String = "")
