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

// Key of the sheet currently open on the screen, or null when none is.
private fun currentSelection(selected: MutableState<String?>): String? = selected.value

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
        iconColor = if (state.grid.connected) colors.cyan else null,
    )
    BlockDivider()
    // Both the text and its colour come from one call, so they always describe the same state.
    val (nearbyValue, nearbyColor) = nearbyValue(state)
    BlockRow(
        G.WIFI,
        tr("Bluetooth i Wi\u2011Fi"),
        nearbyValue,
        { onPage(YouPage.NEARBY) },
        valueColor = nearbyColor,
    )
    BlockDivider()
    // Amber marks a pending power note, whatever the battery mode.
    BlockRow(
        G.BATTERY,
        tr("Bateria"),
        batteryLabel(settings.battery),
        { onPage(YouPage.BATTERY) },
        valueColor = if (state.powerNote != null) colors.amber else colors.inkSecondary,
    )
}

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
    // The switch shows off and is disabled while hiding is locked, but the stored hidden flag is
    // left as it is, so it reappears once the lock goes away.
    BlockToggleRow(
        G.EYE,
        tr("Ukryj mnie przed obcymi"),
        settings.hidden && !hidingLocked,
        { hidden -> controller.updateSettings { it.copy(hidden = hidden) } },
        enabled = !hidingLocked,
    )
    // The caption appears only with the lock, so the user sees why the switch does nothing.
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
        trailing = "Aa",
    )
    BlockDivider()
    BlockRow(
        G.EYE,
        tr("Wygl\u0105d"),
        if (prefs.darkTheme) tr("Ciemny") else tr("Jasny"),
        { onPage(YouPage.APPEARANCE) },
    )
    BlockDivider()
    // Collecting the state makes this row recompose each time UpdateCenter.ui emits a new value.
    val updateState = UpdateCenter.ui.collectAsState()
    val updateUi = updateState.value
    // Any stage other than NONE counts as an update in progress, and the row turns blue.
    val updateActive = updateUi.stage != UpdateUi.Stage.NONE
    BlockRow(
        G.RESTART,
        tr("Aktualizacje"),
        when {
            // Order matters: READY is checked before DOWNLOADING, and every other active stage
            // falls to the available-version text, or a generic label when there is no name.
            !updateActive -> versionLabel
            updateUi.stage == UpdateUi.Stage.READY -> tr("pobrana")
            updateUi.stage == UpdateUi.Stage.DOWNLOADING -> tr("pobieram\u2026")
            else -> updateUi.availableName?.let { tr("dost\u0119pna {0}", it) } ?: tr("nowa wersja")
        },
        onClick = onUpdate,
        valueColor = if (updateActive) colors.blue else colors.inkSecondary,
        iconColor = if (updateActive) colors.blue else null,
    )
}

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
        valueColor = if (state.devTest != null) colors.cyan else colors.inkSecondary,
    )
    BlockDivider()
    BlockFold(G.LINK, tr("Po\u0142\u0105cz z adresem (host:port)")) {
        ConnectAddress(state, prefs, controller)
    }
}

// Closes the open sheet, then passes the picked value on.
private fun closeAndApply(onPick: (String) -> Unit, selected: MutableState<String?>, value: String) {
    // The sheet key is cleared before onPick runs, so the sheet is closed even if applying the
    // value throws.
    selected.value = null
    onPick(value)
}
