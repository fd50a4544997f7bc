package app.hop.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.AppPrefs
import app.hop.android.UiPrefs
import app.hop.android.model.HopController
import app.hop.android.partner.PartnerAccountUi
import app.hop.android.ui.components.Tab
import app.hop.android.ui.screens.PartnerStatusStrip

private fun onboardingNameEntered(
    initialOnGrid: Boolean,
    controller: HopController,
    prefs: AppPrefs,
    uiPrefsState: State<UiPrefs>,
    name: String,
    onGrid: Boolean,
) {
    val r = replayResult(uiPrefsState.value, name, onGrid, initialOnGrid)
    // The profile is only pushed when the entered name differs, and it keeps the current status.
    if (r.nameChanged) controller.updateProfile(r.name, uiPrefsState.value.status)
    prefs.update { it.copy(onboardingDone = true, name = r.name, internetMode = r.internetMode) }
    controller.permissionsChanged()
}

private fun push(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>, route: Route) {
    // getValue throws if the tab has no entry, so every Tab must already have a stack.
    nav[tab.value] = nav.getValue(tab.value) + route
}

/** Drops the top route of the current tab; the root always stays. */
private fun pop(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>) {
    val stack = nav.getValue(tab.value)
    if (stack.size <= 1) return
    nav[tab.value] = stack.dropLast(1)
}

/** Re-selecting the current tab resets its stack to the root. */
private fun select(
    nav: SnapshotStateMap<Tab, List<Route>>,
    controller: HopController,
    tab: MutableState<Tab>,
    target: Tab,
) {
    if (target == tab.value) nav[target] = listOf(Route.Root)
    tab.value = target
    when (target) {
        Tab.SOS -> controller.markSosSeen()
        Tab.NEARBY -> controller.markBroadcastsSeen()
        else -> {}
    }
}

private fun openChat(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>, id: String) {
    tab.value = Tab.CHATS
    // This replaces the whole Chats stack, so back always leads to the chat list.
    nav[Tab.CHATS] = listOf(Route.Root, Route.Conversation(id))
}

private fun openUpdates(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>) {
    tab.value = Tab.YOU
    // Any earlier You stack is discarded.
    nav[Tab.YOU] = listOf(Route.Root, Route.Updates)
}

/** Switches to Nearby and shows the voice room unless it is already on top. */
private fun openRoom(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>) {
    tab.value = Tab.NEARBY
    if (nav.getValue(Tab.NEARBY).lastOrNull() != Route.VoiceRoom) {
        nav[Tab.NEARBY] = listOf(Route.Root, Route.VoiceRoom)
    }
}

@Composable
private fun PartnerStrip(
    ui: PartnerAccountUi,
    nav: SnapshotStateMap<Tab, List<Route>>,
    tab: MutableState<Tab>,
    hopUiState: State<HopUiState>,
) {
    // nowSec is in seconds and the strip takes milliseconds, so 90 becomes 90000. The push lambda
    // is remembered per nav and tab, so the same instance is passed on each recomposition.
    PartnerStatusStrip(
        ui,
        hopUiState.value.nowSec * 1000,
        remember(nav, tab) { { push(nav, tab, Route.PartnerAccount) } },
    )
}
