package app.hop.android.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.InternetMode
import app.hop.android.UiPrefs
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.real.PeerAddress
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.core.model.StrangerPolicy
import app.hop.mesh.BatteryProfile

@Composable
private fun ConnectAddress(state: HopUiState, prefs: UiPrefs, controller: HopController) {
    val c = Hop.c
    // Ostatnio użyty adres jako wartość startowa.
    var addr by remember { mutableStateOf(prefs.staticPeer ?: "") }
    var bad by remember { mutableStateOf(false) }

    Field(tr("Połącz z adresem (host:port)"), addr, 60) {
        // Editing clears the error until the next click.
        addr = it; bad = false
    }
    Spacer(Modifier.height(8.dp))
    // The lambda reads addr through its state, so a click uses the current text even though it is
    // remembered per controller.
    SecondaryButton(tr("Połącz"), onClick = remember(controller) {
        {
            val p = PeerAddress.parse(addr)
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
    // Hiding the connection status while the address is invalid keeps the error and an outdated
    // status from showing together.
    val status = if (bad) null else state.connectStatus
    if (status != null) {
        Spacer(Modifier.height(8.dp))
        // The colour comes from matching the translated prefix, so connectStatus must be built
        // with the same tr strings in the current language. Any other text shows as an error.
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

@Composable
private fun internetValue(prefs: UiPrefs): String = when (prefs.internetMode) {
    InternetMode.OFF -> tr("Wyłączony")
    InternetMode.SOS_ONLY -> tr("Tylko do SOS")
    InternetMode.ALWAYS -> tr("Zawsze włączony")
}

@Composable
private fun nearbyValue(state: HopUiState): Pair<String, Color> {
    val c = Hop.c
    // The Internet transport is left out by its translated name, so it must be named with this
    // exact tr string.
    val local = state.transports.filter { it.name != tr("Internet (LTE / 5G / Wi\u2011Fi)") }
    val active = local.sumOf { it.links }
    return when {
        // Missing permissions take priority over any active links.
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

@Composable
private fun languageLabel(code: String): String =
    if (code.isEmpty()) {
        val sys = I18n.NAMES[I18n.system()]
        tr("Jak w telefonie ({0})", sys ?: "")
    } else {
        I18n.NAMES[code] ?: code
    }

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
    // runCatching catches a start failure, such as no activity for the intent. If the fallback
    // also fails, nothing opens and no error is shown.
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
