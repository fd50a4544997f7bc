/*
 * Shows update status from UpdateCenter's UI state and forwards every action to UpdateCenter,
 * holding no state of its own. Each new UpdateUi value recomposes the whole screen. The
 * pending-update block appears only when the stage isn't NONE, and its buttons depend on the stage
 * and the channel. The check button, its result line and the internet settings link all follow the
 * result and checking fields.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.hop.android.i18n.tr
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockNote
import app.hop.android.ui.components.BlockToggleRow
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.update.CheckResult
import app.hop.android.update.UpdateCenter
import app.hop.android.update.UpdateChannel
import app.hop.android.update.UpdateUi
import app.hop.android.update.bannerText
import java.text.DateFormat
import java.util.Date

/**
 * Updates: the installed version, a manual check, the pending update with its action and the
 * automatic-check switch, all driven by [UpdateCenter].
 */
@Composable
fun UpdatesScreen(onBack: () -> Unit, onOpenInternet: () -> Unit) {
    val c = Hop.c
    val context = LocalContext.current
    val ui by UpdateCenter.ui.collectAsState()

    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack) {
            Text(tr("Aktualizacje"), style = Hop.t.titleS, color = c.inkPrimary, modifier = Modifier.semantics { heading() })
        }
        Hairline()
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = Space.s16, bottom = Space.s32),
        ) {
            Column(Modifier.padding(horizontal = Space.margin)) {
                Text(tr("Wersja {0}", ui.versionName), style = Hop.t.title, color = c.inkPrimary)
                Text(
                    when (ui.channel) {
                        UpdateChannel.PLAY -> tr("Aktualizacje przez Google Play.")
                        UpdateChannel.WEBSITE -> tr("Aktualizacje ze strony hop-app.eu — pobierzesz je w przeglądarce.")
                        UpdateChannel.NONE -> tr("Ta instalacja nie sprawdza aktualizacji.")
                    },
                    style = Hop.t.bodyS, color = c.inkSecondary,
                )
                Spacer(Modifier.height(Space.s16))

                // A pending update: the banner's texts plus the action for its stage.
                if (ui.stage != UpdateUi.Stage.NONE) {
                    // bannerText gives the title and subtitle as a pair, so this block shows the
                    // same wording as the update banner.
                    val (title, subtitle) = bannerText(ui)
                    Text(
                        title, style = Hop.t.bodyStrong, color = if (ui.required) c.amber else c.inkPrimary,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                    Text(subtitle, style = Hop.t.bodyS, color = c.inkSecondary)
                    Spacer(Modifier.height(Space.s12))
                    when (ui.stage) {
                        UpdateUi.Stage.AVAILABLE -> {
                            PrimaryButton(
                                if (ui.channel == UpdateChannel.PLAY) tr("Pobierz") else tr("Otwórz stronę pobierania"),
                                {
                                    // Play downloads in place; otherwise, or if Play can't, the page opens.
                                    if (ui.channel != UpdateChannel.PLAY || !UpdateCenter.download()) {
                                        UpdateCenter.openDownloadPage(context)
                                    }
                                },
                                Modifier.fillMaxWidth(),
                            )
                            // Postponing is offered only when the update isn't required.
                            if (!ui.required) {
                                Spacer(Modifier.height(Space.s8))
                                SecondaryButton(tr("Później"), UpdateCenter::dismiss, Modifier.fillMaxWidth())
                            }
                        }
                        // Stages other than AVAILABLE and READY show the banner texts with no
                        // button.
                        UpdateUi.Stage.READY -> PrimaryButton(tr("Uruchom ponownie"), UpdateCenter::restart, Modifier.fillMaxWidth())
                        else -> Unit
                    }
                    // Shown in any pending stage once a download has failed, alongside that
                    // stage's buttons.
                    if (ui.downloadFailed) {
                        Text(tr("Pobieranie się nie udało."), style = Hop.t.bodyS, color = c.amber)
                    }
                    Spacer(Modifier.height(Space.s16))
                }

                SecondaryButton(
                    if (ui.checking) tr("Sprawdzam…") else tr("Sprawdź teraz"),
                    { if (!ui.checking) UpdateCenter.checkNow() },
                    Modifier.fillMaxWidth(),
                    icon = G.RESTART,
                )
                // Null results add no line and no spacer.
                checkResultText(ui.result)?.let {
                    Spacer(Modifier.height(Space.s8))
                    Text(it, style = Hop.t.bodyS, color = c.inkSecondary, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                }
                // The check only runs with the internet always on; the settings are one tap away.
                if (ui.result == CheckResult.INTERNET_OFF || ui.result == CheckResult.SOS_ONLY) {
                    TextAction(tr("Ustawienia internetu"), onOpenInternet)
                }
                // A value of 0 means no check has been recorded, so the line is hidden. Otherwise
                // it is formatted as a short date and time in the device locale.
                if (ui.lastCheckMs > 0) {
                    Spacer(Modifier.height(Space.s8))
                    Text(
                        tr("Ostatnio sprawdzono: {0}", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ui.lastCheckMs))),
                        style = Hop.t.labelS, color = c.inkTertiary,
                    )
                }
            }
            Spacer(Modifier.height(Space.s24))
            Block(null) {
                // The switch shows ui.automatic and passes each new value to
                // UpdateCenter.setAutomatic. The state it shows then comes back through the UI
                // flow.
                BlockToggleRow(G.TIMER, tr("Sprawdzaj automatycznie"), ui.automatic, UpdateCenter::setAutomatic)
            }
            BlockNote(tr("Raz na dobę, gdy internet w HOP jest zawsze włączony."), color = c.inkTertiary)
        }
    }
}

/** What the last check found; null before any check and while an update waits. */
private fun checkResultText(r: CheckResult?): String? = when (r) {
    CheckResult.UP_TO_DATE -> tr("Masz najnowszą wersję.")
    CheckResult.INTERNET_OFF -> tr("Internet w HOP jest wyłączony.")
    CheckResult.SOS_ONLY -> tr("Internet w HOP działa tylko do SOS.")
    CheckResult.FAILED -> tr("Nie udało się sprawdzić. Spróbuj później.")
    CheckResult.REJECTED -> tr("Informacja o wersji nie przeszła weryfikacji podpisu — pominięta.")
    CheckResult.NO_CHANNEL -> tr("Ta instalacja nie sprawdza aktualizacji.")
    CheckResult.AVAILABLE, null -> null
}
