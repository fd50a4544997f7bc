/*
 * Renders the app's root UI: first onboarding, then a navigator with a separate back stack per
 * tab, the bottom bar, and the sheets and bars that sit over every tab. Navigation state is a
 * snapshot map from each Tab to its list of Routes plus a MutableState for the selected tab. The
 * small helpers push, pop, select, openChat, openUpdates and openRoom change only that state.
 * HopApp then reads the last route of the current tab and hands it to HopRouteContent to draw.
 * Sheets open when callbacks inside screens set MutableState values that HopApp holds. Requests
 * from outside arrive as MutableStateFlow values, which HopApp handles once and then sets back to
 * null.
 */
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import app.hop.android.InternetMode
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerUi
import app.hop.android.push.PushManager
import app.hop.android.ui.screens.BlockedScreen
import app.hop.android.ui.screens.ChatsScreen
import app.hop.android.ui.screens.ContactPickerScreen
import app.hop.android.ui.screens.ConversationScreen
import app.hop.android.ui.screens.DevScreen
import app.hop.android.ui.screens.DevTestScreen
import app.hop.android.ui.screens.InternetScreen
import app.hop.android.ui.screens.MeshScreen
import app.hop.android.ui.screens.NearbyScreen
import app.hop.android.ui.screens.NetworkScreen
import app.hop.android.ui.screens.PartnerAccountScreen
import app.hop.android.ui.screens.RequestsScreen
import app.hop.android.ui.screens.ShareAppScreen
import app.hop.android.ui.screens.SosCompassScreen
import app.hop.android.ui.screens.SosScreen
import app.hop.android.ui.screens.UpdatesScreen
import app.hop.android.ui.screens.YouPageScreen
import app.hop.android.ui.screens.YouScreen
import app.hop.android.ui.voice.HostRoomScreen
import app.hop.android.ui.voice.CreateRoomSheet
import app.hop.android.ui.voice.JoinRoomSheet
import app.hop.android.ui.voice.JoinTarget
import app.hop.android.ui.voice.ListenerRoomScreen
import app.hop.android.ui.voice.RoomCompassScreen
import app.hop.android.ui.voice.RoomQrFullScreen
import app.hop.android.ui.voice.RoomsAllScreen
import app.hop.android.voice.VoiceRooms
import app.hop.android.voice.VoiceSessionUi
import androidx.compose.animation.AnimatedVisibilityScope
import app.hop.android.ui.components.BarBadges
import app.hop.android.ui.components.HopBottomBar
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.voice.RoomsSection
import app.hop.android.verify.Connection
import app.hop.android.voice.MicState
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import app.hop.android.ui.components.LocalUnderRootHeader
import app.hop.android.ui.screens.ConnectCelebration
import app.hop.android.ui.screens.ContactLinkSheet
import app.hop.android.ui.screens.DataLossNotice
import app.hop.android.ui.screens.LocalRoomLinkHandler
import app.hop.android.ui.screens.OnboardingScreen
import app.hop.android.ui.screens.PartnerCardSheet
import app.hop.android.ui.screens.ReverifyNotice
import app.hop.android.ui.theme.Space
import app.hop.android.ui.voice.RoomMiniBar
import app.hop.android.ui.voice.RoomScanSheet
import app.hop.android.ui.voice.VoiceNoticeBar
import app.hop.android.update.UpdateBanner
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Applies the onboarding answers. The profile is updated only when the trimmed name differs from
 * the saved one. The prefs write then sets onboarded, and HopApp checks that flag when it picks
 * onboarding or the tabs.
 */
private fun onboardingNameEntered(
    initialOnGrid: Boolean,
    controller: HopController,
    prefs: AppPrefs,
    uiPrefsState: State<UiPrefs>,
    name: String,
    onGrid: Boolean,
) {
    // The result is computed from the prefs value read before the write below, so nameChanged
    // compares against the name saved until now.
    val r = replayResult(uiPrefsState.value, name, onGrid, initialOnGrid)
    // Only the name changes here; the status is passed back as it is saved in prefs.
    if (r.nameChanged) controller.updateProfile(r.name, uiPrefsState.value.status)
    prefs.update { it.copy(onboarded = true, displayName = r.name, internetMode = r.internetMode) }
    controller.permissionsChanged()
}

/**
 * Appends a route to the current tab's stack. A new list is assigned rather than the old one
 * mutated, so the snapshot map records a change and readers recompose. getValue throws if the tab
 * has no entry; HopApp seeds every Tab with a Root-only stack.
 */
internal fun push(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>, route: Route) {
    nav[tab.value] = nav.getValue(tab.value) + route
}

/** Drops the top route of the current tab; the root always stays. */
internal fun pop(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>) {
    // For example, [Root, Conversation] becomes [Root], and a stack of just [Root] is left as it
    // is.
    val stack = nav.getValue(tab.value)
    if (stack.size <= 1) return
    nav[tab.value] = stack.dropLast(1)
}

/** Re-selecting the current tab resets its stack to the root. */
internal fun select(
    nav: SnapshotStateMap<Tab, List<Route>>,
    controller: HopController,
    tab: MutableState<Tab>,
    target: Tab,
) {
    // For example, while on CHATS with [Root, Conversation], tapping CHATS again leaves [Root].
    // Switching to another tab keeps that tab's stack as it was.
    if (target == tab.value) nav[target] = listOf(Route.Root)
    tab.value = target
    // Opening SOS or Nearby also tells the controller their items were seen, which clears those
    // badges.
    when (target) {
        Tab.SOS -> controller.markSosSeen()
        Tab.NEARBY -> controller.markBroadcastsSeen()
        else -> {}
    }
}

/**
 * Replaces the whole Chats stack, so back from the conversation always lands on the chat list,
 * whatever was stacked there before.
 */
internal fun openChat(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>, id: String) {
    tab.value = Tab.CHATS
    nav[Tab.CHATS] = listOf(Route.Root, Route.Conversation(id))
}

/**
 * Like openChat: the You stack becomes Root then Updates, so back returns to the You root.
 */
private fun openUpdates(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>) {
    tab.value = Tab.YOU
    nav[Tab.YOU] = listOf(Route.Root, Route.Updates)
}

/** Switches to Nearby and shows the voice room unless it is already on top. */
internal fun openRoom(nav: SnapshotStateMap<Tab, List<Route>>, tab: MutableState<Tab>) {
    tab.value = Tab.NEARBY
    // When the room is already on top, the stack is left untouched so the current screen is not
    // rebuilt. Otherwise any Nearby screens, such as RoomsAll, are replaced by Root then
    // VoiceRoom.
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
    // The second argument converts nowSec to milliseconds. The tap callback is remembered per nav
    // and tab pair, so the same lambda is reused across recompositions.
    PartnerStatusStrip(
        ui,
        hopUiState.value.nowSec * 1000,
        remember(nav, tab) { { push(nav, tab, Route.PartnerAccount) } },
    )
}

// Shows the screen for the route on top of the current tab's back stack and wires its callbacks.
@Composable
private fun HopRouteContent(
  route: Route,
  stacks: SnapshotStateMap<Tab, List<Route>>,
  tabState: MutableState<Tab>,
  controller: HopController,
  prefs: AppPrefs,
  pushManager: PushManager,
  voiceRooms: VoiceRooms?,
  uiState: State<HopUiState>,
  uiPrefsState: State<UiPrefs>,
  showCreateRoom: MutableState<Boolean>,
  voiceState: State<VoiceSessionUi?>,
  showRoomScan: MutableState<Boolean>,
  joinTargetState: MutableState<JoinTarget?>,
  partnerState: MutableState<PartnerUi?>,
) {
  // Root picks its screen by the selected tab. Every other route draws the same screen whichever
  // tab it was pushed onto, and its back callback pops that tab's stack.
  when (route) {
    Route.Root -> when (tabState.value) {
      // Saved SMS contacts keep at most 10. For example, 10 saved plus a new number gives 11, and
      // takeLast drops the oldest one.
      Tab.SOS -> SosScreen(
        uiState.value,
        uiPrefsState.value.sosLocation,
        { enabled -> prefs.update { it.copy(sosLocation = enabled) } },
        controller::sendSos,
        controller::updateSosLocation,
        controller::setSosSharing,
        controller::cancelSos,
        controller::dismissMySos,
        controller::markSosSeen,
        { push(stacks, tabState, Route.SosCompass(it)) },
        uiPrefsState.value.smsContacts,
        { contact ->
          // Re-adding a number moves it to the end; at most 10 are kept.
          prefs.updateSms { list -> (list.filter { it.number != contact.number } + contact).takeLast(10) }
        },
        { contact -> prefs.updateSms { list -> list - contact } },
        onLocked = { enabled -> controller.updateSettings { it.copy(sosRevealName = enabled) } },
      )
      // The rooms slot is a composable lambda only when voiceRooms exists; otherwise null is
      // passed and no rooms section is supplied.
      Tab.NEARBY -> NearbyScreen(
        uiState.value,
        uiPrefsState.value.broadcastWarningSeen,
        { prefs.update { it.copy(broadcastWarningSeen = true) } },
        { text, hops, urgent -> controller.broadcast(text, hops, urgent) },
        { openChat(stacks, tabState, it) },
        controller::markBroadcastsSeen,
        controller,
        { push(stacks, tabState, Route.Internet) },
        voiceRooms?.let { rooms ->
          {
            roomsSectionContent(
              showCreateRoom, tabState, stacks, rooms, uiState, voiceState, showRoomScan,
              joinTargetState,
            )
          }
        },
      )
      // The internet toggle writes only ALWAYS or OFF, so any other saved mode is replaced once it
      // is used. The Chats and SOS shortcuts go through select; since Mesh is the current tab,
      // those tabs keep their existing stacks.
      Tab.MESH -> MeshScreen(
        uiState.value,
        { push(stacks, tabState, Route.Network(it)) },
        { select(stacks, controller, tabState, Tab.CHATS) },
        { select(stacks, controller, tabState, Tab.SOS) },
        { push(stacks, tabState, Route.Internet) },
        { enabled ->
          prefs.update { it.copy(internetMode = if (enabled) InternetMode.ALWAYS else InternetMode.OFF) }
        },
        pushManager,
      )
      Tab.CHATS -> ChatsScreen(
        uiState.value,
        { openChat(stacks, tabState, it) },
        { push(stacks, tabState, Route.NewChat) },
        { push(stacks, tabState, Route.Requests) },
        controller::deleteConversation,
        controller,
      )
      // Each of these callbacks pushes onto the You tab's stack, except the chat one, which
      // switches to Chats.
      Tab.YOU -> YouScreen(
        uiState.value,
        uiPrefsState.value,
        controller,
        prefs,
        { push(stacks, tabState, Route.Blocked) },
        { push(stacks, tabState, Route.Dev) },
        { openChat(stacks, tabState, it) },
        { push(stacks, tabState, Route.Internet) },
        { push(stacks, tabState, Route.PartnerAccount) },
        { push(stacks, tabState, Route.ShareApp) },
        { push(stacks, tabState, Route.DevTest) },
        { push(stacks, tabState, Route.Updates) },
        { page -> push(stacks, tabState, Route.You(page)) },
      )
    }
    is Route.Network -> key(route.select) {
      // The key makes a different select value start a fresh NetworkScreen composition with its
      // own remembered state, instead of reusing the previous one.
      NetworkScreen(
        uiState.value,
        controller,
        { pop(stacks, tabState) },
        { openChat(stacks, tabState, it) },
        route.select,
      )
    }
    // A contact picked here opens through openChat, which resets the Chats stack and drops this
    // picker.
    Route.NewChat -> ContactPickerScreen(
      uiState.value,
      { pop(stacks, tabState) },
      { openChat(stacks, tabState, it) },
      controller::addContact,
    )
    Route.Requests -> RequestsScreen(
      uiState.value,
      { pop(stacks, tabState) },
      { openChat(stacks, tabState, it) },
    )
    is Route.Conversation -> ConversationScreen(
      uiState.value,
      route.peer,
      controller,
      { pop(stacks, tabState) },
      { openChat(stacks, tabState, it) },
    )
    // Unblocking calls setBlocked with false and stays on this screen.
    Route.Blocked -> BlockedScreen(
      uiState.value,
      { pop(stacks, tabState) },
      { controller.setBlocked(it, false) },
    )
    Route.Dev -> DevScreen(uiState.value, { pop(stacks, tabState) })
    is Route.You -> YouPageScreen(
      route.page,
      uiState.value,
      uiPrefsState.value,
      controller,
      prefs,
      { pop(stacks, tabState) },
      { push(stacks, tabState, Route.Blocked) },
    )
    Route.ShareApp -> ShareAppScreen(
      { pop(stacks, tabState) },
      uiPrefsState.value.devMode,
      uiPrefsState.value.internetMode,
      { push(stacks, tabState, Route.Internet) },
    )
    Route.Updates -> UpdatesScreen(
      { pop(stacks, tabState) },
      { push(stacks, tabState, Route.Internet) },
    )
    Route.DevTest -> DevTestScreen(uiState.value, controller, { pop(stacks, tabState) })
    // Internet can be pushed from several tabs; it lands on whichever tab is current and pops back
    // there.
    Route.Internet -> InternetScreen(
      uiState.value.grid,
      uiPrefsState.value,
      prefs,
      { pop(stacks, tabState) },
      uiState.value.partnerChoices,
      controller::unhideAd,
      pushManager,
    )
    is Route.SosCompass -> {
      // For example, if the sender has a cancelled alert followed by an active one, the active one
      // is shown. If every alert is cancelled, the first is shown. If none match, null is passed.
      val fromSender = uiState.value.sosReceived.filter { it.senderNode == route.sender }
      // Prefer the sender's active alert, else the first one listed.
      SosCompassScreen(
        fromSender.firstOrNull { !it.cancelled } ?: fromSender.firstOrNull(),
        { pop(stacks, tabState) },
      )
    }
    Route.PartnerAccount -> PartnerAccountScreen(uiState.value, controller, { pop(stacks, tabState) })
    // Picking a room only sets the join target, which HopApp shows as a JoinRoomSheet; this stack
    // is not changed.
    Route.RoomsAll -> RoomsAllScreen(
      uiState.value.rooms,
      { pop(stacks, tabState) },
      { room -> joinTargetState.value = JoinTarget.Listed(room) },
    )
    // All three voice routes need both a live session and voiceRooms. If either is missing, the
    // LaunchedEffect below pops once per route, outside composition.
    Route.VoiceRoom, Route.RoomQr, Route.RoomCompass -> {
      val session = voiceState.value
      if (session != null && voiceRooms != null) {
        when {
          // The QR and compass routes are checked before the host flag, so they show for hosts and
          // listeners alike.
          route == Route.RoomQr -> RoomQrFullScreen(session, { pop(stacks, tabState) })
          route == Route.RoomCompass -> RoomCompassScreen(session, { pop(stacks, tabState) })
          session.host -> HostRoomScreen(
            session,
            uiState.value.voiceAuthors,
            voiceRooms,
            {
              // A host leaving the screen reports it to voiceRooms before popping; the other back
              // callback only pops.
              voiceRooms.hostLeftScreen()
              pop(stacks, tabState)
            },
            { pop(stacks, tabState) },
            { push(stacks, tabState, Route.RoomQr) },
          )
          else -> {
            // The host node is the part of roomKey before the first '/'. For "abc/r1" that is
            // "abc"; a key with no '/' is used whole.
            val hostNode = session.roomKey.substringBefore('/')
            // The author known in the current state is preferred; the session's own hostAuthor is
            // the fallback.
            val hostAuthor = uiState.value.voiceAuthors[hostNode] ?: session.hostAuthor
            // The partner callback exists only when the host author has a partner. It sets
            // partnerState, and HopApp shows that as a PartnerCardSheet.
            ListenerRoomScreen(
              session,
              uiState.value.voiceAuthors,
              voiceRooms,
              { pop(stacks, tabState) },
              { pop(stacks, tabState) },
              { push(stacks, tabState, Route.RoomCompass) },
              // Messaging the host is offered only when we can write to them.
              if (uiState.value.contact(hostNode)?.canWrite == true) {
                { push(stacks, tabState, Route.Conversation(hostNode)) }
              } else {
                null
              },
              hostAuthor?.partner?.let { partner -> { partnerState.value = partner } },
              { rejoinRoomAction(voiceRooms, uiState, session, stacks, tabState, joinTargetState) },
            )
          }
        }
      } else {
        // Without a live session there is no room to show; leave the voice route.
        LaunchedEffect(route) { pop(stacks, tabState) }
      }
    }
  }
}

/**
 * Builds the rooms section placed in NearbyScreen. It reads the states while composing, so it
 * recomposes when rooms, transports or the session change. Nearby is true when any transport
 * reports available.
 */
@[Composable]
private fun roomsSectionContent(
  showCreateRoom: MutableState<Boolean>,
  tabState: MutableState<Tab>,
  stack: SnapshotStateMap<Tab, List<Route>>,
  rooms: VoiceRooms,
  uiState: State<HopUiState>,
  voiceUi: State<VoiceSessionUi?>,
  showRoomScan: MutableState<Boolean>,
  joinTarget: MutableState<JoinTarget?>,
) {
  RoomsSection(
    rooms = uiStateOf(uiState).rooms,
    ui = voiceUiOf(voiceUi),
    nearby = uiStateOf(uiState).transports.any { it.available },
    onCreate = { setShowCreateRoom(showCreateRoom, true) },
    onScan = { setShowRoomScan(showRoomScan, true) },
    onJoin = { setJoinTarget(joinTarget, JoinTarget.Listed(it)) },
    onOpenSession = remember(stack, tabState) { OpenRoom(stack, tabState) },
    onShowAll = { push(stack, tabState, Route.RoomsAll) },
    onSessionClose = { rooms.dismiss() },
    // Author of the room the current voice session belongs to (room key prefix before '/').
    author = voiceUiOf(voiceUi)?.let { uiStateOf(uiState).voiceAuthors[it.roomKey.substringBefore('/')] },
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
  // The room is looked up by matching its key to the session's roomKey before the session is
  // dismissed. If it is not listed, no join sheet opens and only the pop happens.
  val item = uiStateOf(uiState).rooms.firstOrNull { it.key == voiceUi.roomKey }
  rooms.dismiss()
  // Popping the voice route leaves the screen underneath. The join sheet, if set, is drawn over
  // it.
  pop(stack, tabState)
  if (item != null) {
    setJoinTarget(joinTarget, JoinTarget.Listed(item))
  }
}

private fun MutableState<VoiceRooms.Notice>.readMutableNotice(): VoiceRooms.Notice = value

/**
 * LIVE turns the mic off; any other MicState turns it on.
 */
private fun VoiceRooms.toggleMicAction(session: VoiceSessionUi) {
  setMicLive(session.mic != MicState.LIVE)
}

@[Composable]
private fun AnimatedVisibilityScope.bottomBarContent(
  tabState: MutableState<Tab>,
  stack: SnapshotStateMap<Tab, List<Route>>,
  controller: HopController,
  uiState: State<HopUiState>,
) {
  val tab = currentTab(tabState)
  // Badge counts come straight from the current state; requests counts the pending list.
  val badges = BarBadges(
    meshState = uiStateOf(uiState).meshState,
    unread = uiStateOf(uiState).unreadTotal,
    newBroadcasts = uiStateOf(uiState).newBroadcasts,
    unseenSos = uiStateOf(uiState).unseenSos,
    requests = uiStateOf(uiState).requests.size,
  )
  HopBottomBar(
    current = tab,
    badges = badges,
    onSelect = remember(tabState, stack, controller) { SelectTab(stack, controller, tabState) },
    color = if (currentTab(tabState) == Tab.SOS) Hop.c.alarmDeep else Hop.c.bgBase,
  )
}

/**
 * Closes the partner card first. With a null chat id nothing else happens; otherwise the chat
 * opens in the Chats tab.
 */
private fun clearPartnerAndOpenChat(
  chatId: String?,
  partnerState: MutableState<PartnerUi?>,
  stack: SnapshotStateMap<Tab, List<Route>>,
  tabState: MutableState<Tab>,
) {
  setPartner(partnerState, null)
  if (chatId != null) {
    openChat(stack, tabState, chatId)
  }
}

private fun setPartnerBlockedAction(controller: HopController, partner: PartnerUi, checked: Boolean) {
  controller.setPartnerBlocked(partner.partnerId, partner.displayName, checked)
}

private fun hidePartnerAdsAction(controller: HopController, partner: PartnerUi) {
  controller.hidePartnerAds(partner.partnerId, partner.displayName)
}

private fun undoConnectionAction(controller: HopController, connection: Connection) {
  controller.undoConnection(connection.id)
}

private fun dismissConnectionAction(controller: HopController, connection: Connection) {
  controller.dismissConnection(connection.id)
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

private fun currentTab(state: MutableState<Tab>): Tab = state.value

private fun setShowCreateRoom(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setShowRoomScan(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * What finishing (or replaying) onboarding changes: the trimmed name, whether it differs from the
 * saved one, and the internet mode. The switch maps to ALWAYS or OFF only when it was moved, so a
 * replay that leaves it alone keeps any other mode.
 */
private fun replayResult(ui: UiPrefs, name: String, onGrid: Boolean, initialOnGrid: Boolean): OnboardingResult {
  // For example, with a saved name of "abc", the input " abc " trims to "abc" and nameChanged is
  // false. If the switch started off and is turned on, the mode becomes ALWAYS. If it is left
  // where it started, the saved mode is kept.
  val trimmed = name.trim()
  val mode = when {
    onGrid == initialOnGrid -> ui.internetMode
    onGrid -> InternetMode.ALWAYS
    else -> InternetMode.OFF
  }
  return OnboardingResult(trimmed, trimmed != ui.displayName, mode)
}

/** Keeps each tab's back stack across recreation as RouteCodec strings. */
private val StacksSaver = Saver<SnapshotStateMap<Tab, List<Route>>, ArrayList<String>>(
  save = { RouteCodec.encodeStacks(it) },
  restore = { saved -> mutableStateMapOf<Tab, List<Route>>().apply { putAll(RouteCodec.decodeStacks(saved)) } },
)

/**
 * The app's root: onboarding until it is done, then the tab screens with their back stacks, the
 * bottom bar, and the sheets and bars that float over every tab.
 */
@Composable
fun HopApp(
  controller: HopController,
  prefs: AppPrefs,
  pendingOpen: MutableStateFlow<String?>,
  pendingLink: MutableStateFlow<String?>,
  push: PushManager,
  pendingRoomLink: MutableStateFlow<String?>,
) {
  val uiState = controller.state.collectAsState()
  val uiPrefsState = prefs.state.collectAsState()
  // voiceRooms may be null. Every voice bar, sheet and route below checks for it.
  val voiceRooms = remember(controller) { controller.voiceRooms() }
  val noSession = remember { MutableStateFlow<VoiceSessionUi?>(null) }
  val voiceState = (voiceRooms?.session ?: noSession).collectAsState()
  val noNotice = remember { MutableStateFlow<VoiceRooms.Notice?>(null) }
  val notice by (voiceRooms?.notice ?: noNotice).collectAsState()
  // Every tab starts with a Root-only stack and is kept across recreation, as is the selected tab,
  // which starts on Mesh.
  val stacks = rememberSaveable(saver = StacksSaver) {
    mutableStateMapOf<Tab, List<Route>>().apply { Tab.entries.forEach { put(it, listOf(Route.Root)) } }
  }
  val tabState = rememberSaveable { mutableStateOf(Tab.MESH) }
  // These sheet states use plain remember, so they reset to closed or null when the activity is
  // recreated.
  val showCreateRoom = remember { mutableStateOf(false) }
  val showRoomScan = remember { mutableStateOf(false) }
  val joinTarget = remember { mutableStateOf<JoinTarget?>(null) }
  val partnerState = remember { mutableStateOf<PartnerUi?>(null) }

  // Onboarding comes first; the switch starts where the saved internet mode puts it.
  if (!uiPrefsOf(uiPrefsState).onboarded) {
    // The switch starts on only for ALWAYS; every other mode starts it off.
    val initialOnGrid = uiPrefsOf(uiPrefsState).internetMode == InternetMode.ALWAYS
    OnboardingScreen(uiPrefsOf(uiPrefsState).displayName ?: "", initialOnGrid) { name, onGrid ->
      onboardingNameEntered(initialOnGrid, controller, prefs, uiPrefsState, name, onGrid)
    }
    // Returning here means none of the effects below run before onboarding. Pending opens and
    // links stay in their flows until then.
    return
  }

  // Notification targets: a chat key, or "sos" / "voice" / "updates".
  val open by pendingOpen.collectAsState()
  // After a target is handled it is set back to null, so the key changes and the same target can
  // fire again later. "voice" does nothing without voice rooms but is still cleared.
  LaunchedEffect(open) {
    val target = open ?: return@LaunchedEffect
    when (target) {
      "sos" -> select(stacks, controller, tabState, Tab.SOS)
      "voice" -> if (voiceRooms != null) openRoom(stacks, tabState)
      "updates" -> openUpdates(stacks, tabState)
      else -> openChat(stacks, tabState, target)
    }
    pendingOpen.value = null
  }
  // A room link from outside joins through the same target as a scanned one.
  val roomLink by pendingRoomLink.collectAsState()
  // Keyed on voiceRooms as well. Without voice rooms the link is dropped and cleared.
  LaunchedEffect(roomLink, voiceRooms) {
    val link = roomLink ?: return@LaunchedEffect
    if (voiceRooms != null) setJoinTarget(joinTarget, JoinTarget.FromLink(link))
    pendingRoomLink.value = null
  }

  val tab = currentTab(tabState)
  val stack = stacks.getValue(tab)
  // The stack is never empty, since pop keeps the root, so last() has an element.
  val route = stack.last()
  // Back is taken over only above the root. At a root, system back uses the default handling.
  BackHandler(enabled = stack.size > 1) { pop(stacks, tabState) }

  val partnerAccount = uiStateOf(uiState).partnerAccount
  // The strip is offered to screens only while a partner account exists.
  val underRootHeader: (@Composable () -> Unit)? = partnerAccount?.let { account ->
    { PartnerStrip(account, stacks, tabState, uiState) }
  }
  // Null when there are no voice rooms, so screens get no room-link handler.
  val roomLinkHandler: ((String) -> Unit)? = voiceRooms?.let { { link: String -> setJoinTarget(joinTarget, JoinTarget.FromLink(link)) } }

  CompositionLocalProvider(
    LocalUnderRootHeader provides underRootHeader,
    LocalRoomLinkHandler provides roomLinkHandler,
  ) {
    Column(Modifier.fillMaxSize().background(if (tab == Tab.SOS) Hop.c.alarmDeep else Hop.c.bgBase)) {
      // weight(1f) gives the route content the height left over after the bars below it.
      Box(Modifier.weight(1f).fillMaxWidth().statusBarsPadding()) {
        HopRouteContent(
          route, stacks, tabState, controller, prefs, push, voiceRooms, uiState, uiPrefsState,
          showCreateRoom, voiceState, showRoomScan, joinTarget, partnerState,
        )
      }
      notice?.let { VoiceNoticeBar(it.text) }
      val session = voiceUiOf(voiceState)
      // The mini bar hides only while VoiceRoom is on top, so it still shows over the QR and
      // compass screens. Mute pauses when paused is null and otherwise resumes.
      if (session != null && voiceRooms != null && route != Route.VoiceRoom) {
        RoomMiniBar(
          session,
          onOpen = { openRoom(stacks, tabState) },
          onMute = { if (session.paused == null) voiceRooms.pause() else voiceRooms.resume() },
          onMic = { voiceRooms.toggleMicAction(session) },
          onDismiss = { voiceRooms.dismiss() },
        )
      }
      UpdateBanner(Modifier.padding(horizontal = Space.margin)) { openUpdates(stacks, tabState) }
      // The bar shows on each tab's root screen and hides on pushed screens.
      AnimatedVisibility(visible = route == Route.Root) {
        bottomBarContent(tabState, stacks, controller, uiState)
      }
    }

    // The notices and sheets from here on are drawn after the column inside the same provider, so
    // they are not laid out in the column.
    val state = uiStateOf(uiState)
    DataLossNotice(state.dataLoss, controller::dismissDataLoss)
    ReverifyNotice(state.reverify, controller::dismissReverify)
    // The hint is hidden once the user has a full name.
    state.connection?.let { connection ->
      ConnectCelebration(
        connection,
        state.selfName,
        hideHint = state.selfFullName != null,
        onWrite = { openChatAction(it, stacks, tabState) },
        onUndo = { undoConnectionAction(controller, connection) },
        onDismiss = { dismissConnectionAction(controller, connection) },
      )
    }
    val link by pendingLink.collectAsState()
    // The sheet stays open until onClose sets pendingLink back to null.
    link?.let {
      ContactLinkSheet(
        it,
        state,
        controller::importCode,
        onWrite = { peer -> openChat(stacks, tabState, peer) },
        onClose = { pendingLink.value = null },
      )
    }
    partnerState.value?.let { partner ->
      // Writing is offered only when the partner's node is a contact we can write to.
      val writeKey = partner.nodeKey?.takeIf { state.contact(it)?.canWrite == true }
      PartnerCardSheet(
        partner,
        state.nowSec * 1000,
        false,
        state.partnerChoices.blocked.containsKey(partner.partnerId),
        writeKey != null,
        onDismiss = { setPartner(partnerState, null) },
        onWrite = { clearPartnerAndOpenChat(writeKey, partnerState, stacks, tabState) },
        onBlock = { setPartnerBlockedAction(controller, partner, it) },
        onHideAds = { hidePartnerAdsAction(controller, partner) },
      )
    }
    // The scan sheet closes before a scanned link becomes the join target.
    if (voiceRooms != null && readFlag(showRoomScan)) {
      RoomScanSheet(
        onLink = { setShowRoomScan(showRoomScan, false); setJoinTarget(joinTarget, JoinTarget.FromLink(it)) },
        onDismiss = { setShowRoomScan(showRoomScan, false) },
      )
    }
    if (voiceRooms != null && readFlag(showCreateRoom)) {
      CreateRoomSheet(
        voiceRooms,
        onDismiss = { setShowCreateRoom(showCreateRoom, false) },
        onCreated = { setShowCreateRoom(showCreateRoom, false); openRoom(stacks, tabState) },
      )
    }
    // The join sheet shows while a target is set. Dismissing it clears the target; joining clears
    // it too and opens the room.
    val target = joinTarget.value
    if (voiceRooms != null && target != null) {
      JoinRoomSheet(
        target,
        voiceRooms,
        voiceUiOf(voiceState),
        onDismiss = { setJoinTarget(joinTarget, null) },
        onJoined = { setJoinTarget(joinTarget, null); openRoom(stacks, tabState) },
      )
    }
  }
}
