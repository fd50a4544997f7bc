package app.hop.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.UiPrefs
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerUi
import app.hop.android.ui.components.BarBadges
import app.hop.android.ui.components.HopBottomBar
import app.hop.android.ui.components.Tab
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.voice.JoinTarget
import app.hop.android.ui.voice.RoomsSection
import app.hop.android.verify.Connection
import app.hop.android.voice.MicState
import app.hop.android.voice.VoiceRooms
import app.hop.android.voice.VoiceSessionUi

@[Composable]
private fun roomsSectionContent(
  showSheet: MutableState<Boolean>,
  tabState: MutableState<Tab>,
  stack: SnapshotStateMap<Tab, List<Route>>,
  rooms: VoiceRooms,
  uiState: State<HopUiState>,
  voiceUi: State<VoiceSessionUi?>,
  showOther: MutableState<Boolean>,
  joinTarget: MutableState<JoinTarget?>,
) {
  RoomsSection(
    rooms = uiStateOf(uiState).rooms,
    voiceUi = voiceUiOf(voiceUi),
    internetOk = uiStateOf(uiState).transports.any { it.available },
    onStart = { setFlagA(showSheet, true) },
    onJoinByKey = { setFlagB(showOther, true) },
    onJoin = { setJoinTarget(joinTarget, JoinTarget.Listed(it)) },
    onOpenContact = remember(stack, tabState) { hopAppRoomsRef(stack, tabState) },
    onShowAll = { push(stack, tabState, Route.RoomsAll) },
    onDismiss = { rooms.dismiss() },
    // Author of the room the current voice session belongs to (room key prefix before '/').
    askContact = voiceUiOf(voiceUi)?.let { uiStateOf(uiState).voiceAuthors[it.roomKey.substringBefore('/')] },
  )
}

private fun openChatAction(chatId: String, stack: SnapshotStateMap<Tab, List<Route>>, tabState: MutableState<Tab>) {
  openChat(stack, tabState, chatId)
}

private fun showPartnerAction(partner: PartnerUi, partnerState: MutableState<PartnerUi?>) {
  setPartner(partnerState, partner)
}

// Leaves the current voice session and, if its room is still listed, offers to join it again.
private fun rejoinRoomAction(
  rooms: VoiceRooms,
  uiState: State<HopUiState>,
  voiceUi: VoiceSessionUi,
  stack: SnapshotStateMap<Tab, List<Route>>,
  tabState: MutableState<Tab>,
  joinTarget: MutableState<JoinTarget?>,
) {
  // The lookup runs before dismiss() and pop(), so it reads the room list as it was while the
  // session was still open; if the room is no longer listed, the session is left without offering
  // to rejoin.
  val item = uiStateOf(uiState).rooms.firstOrNull { it.key == voiceUi.roomKey }
  rooms.dismiss()
  pop(stack, tabState)
  if (item != null) {
    setJoinTarget(joinTarget, JoinTarget.Listed(item))
  }
}

private fun MutableState<VoiceRooms.Notice>.readMutableNotice(): VoiceRooms.Notice = value

private fun VoiceRooms.toggleMicAction(it: VoiceSessionUi) {
  // Any mic state other than LIVE turns the mic live; only LIVE turns it off.
  setMicLive(it.mic != MicState.LIVE)
}

@[Composable]
private fun AnimatedVisibilityScope.bottomBarContent(
  tabState: MutableState<Tab>,
  stack: SnapshotStateMap<Tab, List<Route>>,
  controller: HopController,
  uiState: State<HopUiState>,
) {
  val tab = currentTab(tabState)
  val badges = BarBadges(
    mesh = uiStateOf(uiState).meshState,
    unreadChats = uiStateOf(uiState).unreadTotal,
    broadcasts = uiStateOf(uiState).newBroadcasts,
    sos = uiStateOf(uiState).unseenSos,
    connections = uiStateOf(uiState).requests.size,
  )
  HopBottomBar(
    current = tab,
    badges = badges,
    onSelect = remember(tabState, stack, controller) { hopAppTabRef(stack, controller, tabState) },
    background = if (currentTab(tabState) == Tab.SOS) Hop.C.alarmDeep else Hop.C.bgBase,
  )
}

private fun clearPartnerAndOpenChat(
  chatId: String?,
  partnerState: MutableState<PartnerUi?>,
  stack: SnapshotStateMap<Tab, List<Route>>,
  tabState: MutableState<Tab>,
) {
  // The partner sheet is always cleared; a chat opens only when an id is given, so a null id just
  // closes it.
  setPartner(partnerState, null)
  if (chatId != null) {
    openChat(stack, tabState, chatId)
  }
}

private fun setPartnerBlockedAction(controller: HopController, it: PartnerUi, checked: Boolean) {
  controller.setPartnerBlocked(it.partnerId, it.displayName, checked)
}

private fun hidePartnerAdsAction(controller: HopController, it: PartnerUi) {
  controller.hidePartnerAds(it.partnerId, it.displayName)
}

private fun undoConnectionAction(controller: HopController, it: Connection) {
  controller.undoConnection(it.id)
}

private fun dismissConnectionAction(controller: HopController, it: Connection) {
  controller.dismissConnection(it.id)
}

private fun uiStateOf(state: State<HopUiState>): HopUiState = state.value

private fun uiPrefsOf(state: State<UiPrefs>): UiPrefs = state.value

private fun setTab(state: MutableState<Tab>, tab: Tab) {
  state.value = tab
}

private fun voiceUiOf(state: State<VoiceSessionUi?>): VoiceSessionUi? = state.value

private fun setJoinTarget(state: MutableState<JoinTarget?>, target: JoinTarget?) {
  state.value = target
}

private fun pendingJoinOf(state: State<VoiceRooms.PendingJoin?>): VoiceRooms.PendingJoin? = state.value

private fun setPartner(state: MutableState<PartnerUi?>, partner: PartnerUi?) {
  state.value = partner
}

private fun readStringA(state: State<String>): String = state.value

private fun readStringB(state: State<String>): String = state.value

private fun State<VoiceRooms.Notice>.readNotice(): VoiceRooms.Notice = value

private fun MutableState<VoiceRooms.Notice>.setNotice(notice: VoiceRooms.Notice) {
  value = notice
}

private fun readStringC(state: State<String>): String = state.value

private fun readFlag(state: State<Boolean>): Boolean = state.value
