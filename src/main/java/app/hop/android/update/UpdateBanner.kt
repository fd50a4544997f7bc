/*
 * Turns the update state published by UpdateCenter into a title and subtitle and shows them in an
 * animated banner with action buttons. UpdateBanner collects UpdateCenter.ui as Compose state, so
 * each new UpdateUi value redraws the banner. bannerText picks the two lines from the stage,
 * channel, required and immediateOnly fields. The buttons call back into UpdateCenter to dismiss,
 * download or restart, or call the caller's onOpenDetails.
 */
package app.hop.android.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop
import kotlin.Pair
import kotlin.to

fun bannerText(u: UpdateUi): Pair<String, String> =
    when (u.stage) {
        UpdateUi.Stage.READY -> tr("Aktualizacja pobrana") to tr("Uruchom ponownie, żeby ją zainstalować.")
        UpdateUi.Stage.DOWNLOADING -> {
            // Progress is treated as a fraction and truncated by toInt, so 0.425 shows as 42. A
            // null progress drops the percentage from the text.
            val p = u.progress?.let { tr("Pobieram aktualizację… {0} %", (it * 100).toInt()) }
                ?: tr("Pobieram aktualizację…")
            p to tr("Aktualizacja pobiera się w tle — HOP działa dalej.")
        }
        // The first matching branch wins. The required website case must stay above the plain
        // website case, or it would never be reached.
        UpdateUi.Stage.AVAILABLE, UpdateUi.Stage.NONE -> when {
            u.channel == UpdateChannel.WEBSITE && u.required ->
                tr("Ta wersja HOP nie jest już wspierana") to
                    tr("Pobierz wersję {0} ze strony hop-app.eu.", u.availableName ?: "")
            u.channel == UpdateChannel.WEBSITE ->
                tr("Dostępna nowa wersja HOP") to
                    tr("Wersja {0} na hop-app.eu — pobierzesz ją w przeglądarce.", u.availableName ?: "")
            // immediateOnly is only checked for channels other than WEBSITE, because both website
            // branches come before it.
            u.immediateOnly ->
                tr("Dostępna nowa wersja HOP") to tr("Google Play zainstaluje ją od razu — potrwa to chwilę.")
            else ->
                tr("Dostępna nowa wersja HOP") to tr("Pobierze się w tle — HOP będzie działać dalej.")
        }
    }

/**
 * Baner aktualizacji widoczny, gdy UpdateCenter go pokazuje; tytuł jest
 * bursztynowy dla wersji wymaganej.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier, onOpenDetails: () -> Unit) {
    val ui by UpdateCenter.ui.collectAsState()
    // Only bannerVisible decides whether the banner shows. The slide lambdas start and end the
    // motion at half the banner's own height.
    AnimatedVisibility(
        visible = ui.bannerVisible,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        // Obrys 1 dp w kolorze lineStrong odróżnia baner od tła.
        val shape = RoundedCornerShape(18.dp)
        val (title, subtitle) = bannerText(ui)
        // The outer padding comes before background, so the 12 by 8 dp is a margin outside the
        // filled shape. clip comes last, which keeps the progress strip inside the rounded
        // corners.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .background(Hop.c.surface1, shape)
                .border(1.dp, Hop.c.lineStrong, shape)
                .clip(shape)
                .semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the texts the width the buttons leave free, so long text wraps
                // instead of pushing the buttons out.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = Hop.t.bodyStrong,
                        color = if (ui.required) Hop.c.amber else Hop.c.inkPrimary
                    )
                    Text(subtitle, style = Hop.t.bodyS, color = Hop.c.inkSecondary)
                }
                Spacer(Modifier.width(6.dp))
                when (ui.stage) {
                    UpdateUi.Stage.AVAILABLE -> {
                        // The update can be postponed only when it is not required.
                        if (!ui.required) TextButton(onClick = UpdateCenter::dismiss) { Text(tr("Później")) }
                        // On the PLAY channel, download() is tried first. onOpenDetails runs when
                        // it returns false, or at once on any other channel.
                        TextButton(onClick = {
                            if (ui.channel != UpdateChannel.PLAY || !UpdateCenter.download()) onOpenDetails()
                        }) { Text(tr("Pobierz")) }
                    }
                    // Only READY offers a restart. DOWNLOADING and NONE show no buttons.
                    UpdateUi.Stage.READY ->
                        TextButton(onClick = UpdateCenter::restart) { Text(tr("Uruchom ponownie")) }
                    else -> Unit
                }
            }
            // The strip depends on progress being non-null, not on the stage.
            ui.progress?.let { p ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Hop.c.lineHair)
                ) {
                    // The filled part takes fraction p of the 3 dp track, so p = 0.25 fills a
                    // quarter of the width.
                    Box(Modifier.fillMaxWidth(p).height(3.dp).background(Hop.c.blue))
                }
            }
        }
    }
}
