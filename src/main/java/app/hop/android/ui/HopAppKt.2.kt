package app.hop.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.UiPrefs
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerUi
import app.hop.android.push.PushManager
import app.hop.android.ui.components.Tab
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
import app.hop.android.ui.voice.JoinTarget
import app.hop.android.ui.voice.ListenerRoomScreen
import app.hop.android.ui.voice.RoomCompassScreen
import app.hop.android.ui.voice.RoomQrFullScreen
import app.hop.android.ui.voice.RoomsAllScreen
import app.hop.android.voice.VoiceRooms
import app.hop.android.voice.VoiceSessionUi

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
  nearbyRoomsState: MutableState<*>,
  voiceState: State<VoiceSessionUi?>,
  nearbyRoomsDialogState: MutableState<*>,
  joinTargetState: MutableState<JoinTarget?>,
  partnerState: MutableState<PartnerUi?>,
) {
  // Root shows the screen for the selected tab. Every other route is a pushed screen whose back
  // callback pops the current tab's stack.
  when (route) {
    Route.Root -> when (tabState.value) {
      Tab.SOS -> SosScreen(
        uiState.value,
        uiPrefsState.value.sosLocation,
        { enabled -> prefs.update { it.copy(sosLocation = enabled) } },
        controller::sendSos,
        controller::updateSos,
        controller::setSosMessage,
        controller::cancelSos,
        controller::resendSos,
        controller::clearSos,
        { hopAppPush(stacks, tabState, Route.SosCompass(it)) },
        uiPrefsState.value.smsContacts,
        { contact ->
          // Re-adding a number moves it to the end; at most 10 are kept.
          prefs.updateSms { list -> (list.filter { it.number != contact.number } + contact).take(10) }
        },
        { contact -> prefs.updateSms { list -> list - contact } },
        onSosRelayChange = { enabled -> controller.updateSettings { it.copy(sosRelay = enabled) } },
      )
      Tab.NEARBY -> NearbyScreen(
        uiState.value,
        uiPrefsState.value.broadcastWarningSeen,
        { prefs.update { it.copy(broadcastWarningSeen = true) } },
        { text, hops, urgent -> controller.broadcast(text, hops, urgent) },
        { hopAppNavigate(stacks, tabState, it) },
        controller::clearBroadcasts,
        controller,
        { hopAppPush(stacks, tabState, Route.Internet) },
        voiceRooms?.let { rooms ->
          {
            // The rooms section is built only when voiceRooms is present. Otherwise NearbyScreen
            // gets null for that slot.
            NearbyRoomsSection(
              nearbyRoomsState, tabState, stacks, rooms, uiState, voiceState, nearbyRoomsDialogState,
              joinTargetState,
            )
          }
        },
      )
      // The mesh switch maps only to ALWAYS or OFF. Any other internet mode is replaced when it is
      // toggled.
      Tab.MESH -> MeshScreen(
        uiState.value,
        { hopAppPush(stacks, tabState, Route.Network(it)) },
        { hopAppSelect(stacks, controller, tabState, Tab.CHATS) },
        { hopAppSelect(stacks, controller, tabState, Tab.SOS) },
        { hopAppPush(stacks, tabState, Route.Internet) },
        { enabled ->
          prefs.update { it.copy(internetMode = if (enabled) InternetMode.ALWAYS else InternetMode.OFF) }
        },
        pushManager,
      )
      Tab.CHATS -> ChatsScreen(
        uiState.value,
        { hopAppNavigate(stacks, tabState, it) },
        { hopAppPush(stacks, tabState, Route.NewChat) },
        { hopAppPush(stacks, tabState, Route.Requests) },
        controller::deleteConversation,
        controller::setPinned,
        controller,
      )
      Tab.YOU -> YouScreen(
        uiState.value,
        uiPrefsState.value,
        controller,
        prefs,
        { hopAppPush(stacks, tabState, Route.Blocked) },
        { hopAppPush(stacks, tabState, Route.Dev) },
        { hopAppNavigate(stacks, tabState, it) },
        { hopAppPush(stacks, tabState, Route.Internet) },
        { hopAppPush(stacks, tabState, Route.PartnerAccount) },
        { hopAppPush(stacks, tabState, Route.ShareApp) },
        { hopAppPush(stacks, tabState, Route.DevTest) },
        { hopAppPush(stacks, tabState, Route.Updates) },
        { page -> hopAppPush(stacks, tabState, Route.You(page)) },
      )
    }
    is Route.Network -> key(route.select) {
      // Keyed on route.select, so a different selection starts the screen with fresh remembered
      // state instead of reusing the previous one.
      NetworkScreen(
        uiState.value,
        controller,
        { hopAppPop(stacks, tabState) },
        { hopAppNavigate(stacks, tabState, it) },
        route.select,
      )
    }
    Route.NewChat -> ContactPickerScreen(
      uiState.value,
      { hopAppPop(stacks, tabState) },
      { hopAppNavigate(stacks, tabState, it) },
      controller::addContact,
    )
    Route.Requests -> RequestsScreen(
      uiState.value,
      { hopAppPop(stacks, tabState) },
      { hopAppNavigate(stacks, tabState, it) },
    )
    is Route.Conversation -> ConversationScreen(
      uiState.value,
      route.peer,
      controller,
      { hopAppPop(stacks, tabState) },
      { hopAppNavigate(stacks, tabState, it) },
    )
    Route.Blocked -> BlockedScreen(
      uiState.value,
      { hopAppPop(stacks, tabState) },
      { controller.setBlocked(it, false) },
    )
    Route.Dev -> DevScreen(uiState.value, { hopAppPop(stacks, tabState) })
    is Route.You -> YouPageScreen(
      route.page,
      uiState.value,
      uiPrefsState.value,
      controller,
      prefs,
      { hopAppPop(stacks, tabState) },
      { hopAppPush(stacks, tabState, Route.Blocked) },
    )
    Route.ShareApp -> ShareAppScreen(
      { hopAppPop(stacks, tabState) },
      uiPrefsState.value.devMode,
      uiPrefsState.value.internetMode,
      { hopAppPush(stacks, tabState, Route.Internet) },
    )
    Route.Updates -> UpdatesScreen(
      { hopAppPop(stacks, tabState) },
      { hopAppPush(stacks, tabState, Route.Internet) },
    )
    Route.DevTest -> DevTestScreen(uiState.value, controller, { hopAppPop(stacks, tabState) })
    Route.Internet -> InternetScreen(
      uiState.value.grid,
      uiPrefsState.value,
      prefs,
      { hopAppPop(stacks, tabState) },
      uiState.value.partnerChoices,
      controller::choosePartner,
      pushManager,
    )
    is Route.SosCompass -> {
      // This may match nothing, in which case SosCompassScreen receives null.
      val fromSender = uiState.value.sosReceived.filter { it.senderNode == route.sender }
      // Prefer the sender's active alert, else the first one listed.
      SosCompassScreen(
        fromSender.firstOrNull { !it.cancelled } ?: fromSender.firstOrNull(),
        { hopAppPop(stacks, tabState) },
      )
    }
    Route.PartnerAccount -> PartnerAccountScreen(uiState.value, controller, { hopAppPop(stacks, tabState) })
    // Choosing a room only sets the join target. This route stays on the stack.
    Route.RoomsAll -> RoomsAllScreen(
      uiState.value.rooms,
      { hopAppPop(stacks, tabState) },
      { room -> joinTargetState.value = JoinTarget.Listed(room) },
    )
    Route.VoiceRoom, Route.RoomQr, Route.RoomCompass -> {
      val session = voiceState.value
      // Voice routes render only while both a session and voiceRooms exist. Otherwise the else
      // branch pops the route from an effect after composition rather than changing the stacks
      // while composing.
      if (session != null && voiceRooms != null) {
        when {
          // RoomQr and RoomCompass are matched before the host check, so they show the same way
          // for hosts and listeners.
          route == Route.RoomQr -> RoomQrFullScreen(session, { hopAppPop(stacks, tabState) })
          route == Route.RoomCompass -> RoomCompassScreen(session, { hopAppPop(stacks, tabState) })
          session.host -> HostRoomScreen(
            session,
            uiState.value.voiceAuthors,
            voiceRooms,
            {
              // Only this back path tells voiceRooms the host left before popping. The second pop
              // callback leaves voiceRooms untouched.
              voiceRooms.hostLeftScreen()
              hopAppPop(stacks, tabState)
            },
            { hopAppPop(stacks, tabState) },
            { hopAppPush(stacks, tabState, Route.RoomQr) },
          )
          else -> {
            // The host node is the room key up to its first '/', so "abc/xyz" gives "abc". A key
            // with no '/' is used whole.
            val hostNode = session.roomKey.substringBefore('/')
            // Author info currently in voiceAuthors for the host node wins over the hostAuthor
            // stored on the session.
            val hostAuthor = uiState.value.voiceAuthors[hostNode] ?: session.hostAuthor
            ListenerRoomScreen(
              session,
              uiState.value.voiceAuthors,
              voiceRooms,
              { hopAppPop(stacks, tabState) },
              { hopAppPop(stacks, tabState) },
              { hopAppPush(stacks, tabState, Route.RoomCompass) },
              // Messaging the host is offered only when we can write to them.
              if (uiState.value.contact(hostNode)?.canWrite == true) {
                { hopAppPush(stacks, tabState, Route.Conversation(hostNode)) }
              } else {
                null
              },
              hostAuthor?.partner?.let { partner -> { partnerState.value = partner } },
              { listenerRoomAction(voiceRooms, uiState, session, stacks, tabState, joinTargetState) },
            )
          }
        }
      } else {
        // Without a live session there is no room to show; leave the voice route.
        LaunchedEffect(Unit) { hopAppPop(stacks, tabState) }
      }
    }
  }
}
