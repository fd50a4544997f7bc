/*
 * Shows one conversation with peer. The header has the peer's name and reach, and the list of
 * messages is built by ConversationScreenItemContent. The bottom bar is chosen from four cases: a
 * pending request, a block, no right to write, or the composer. Screen state lives in
 * MutableStates remembered per peer, covering the reply target, the message-actions sheet, the
 * image viewer, the send error, the contact panel and a follow-up sheet. The small setters below
 * change these from callbacks. The contact panel closes when a follow-up sheet opens, and
 * backToPanel reopens it. Message images reach the bubbles through LocalMessageImage. The composer
 * sends a Draft through the controller and clears itself only when the result is Sent.
 */
package app.hop.android.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.hop.android.HopApplication
import app.hop.android.i18n.tr
import app.hop.android.model.ChatItem
import app.hop.android.model.DeliveryPath
import app.hop.android.model.Draft
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.MessageTimer
import app.hop.android.model.SendResult
import app.hop.android.model.durationLabel
import app.hop.android.model.timeLabel
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.media.ImageLoad
import app.hop.android.ui.media.rememberStoredImage
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import app.hop.android.verify.ContactPanel
import app.hop.core.model.MessageStatus
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Loads a stored message image for the message blocks; given by ConversationScreen. */
internal val LocalMessageImage = staticCompositionLocalOf<suspend (String) -> ByteArray?> { { null } }

/** One conversation: messages, the composer, a pending request, the contact panel. */
@Composable
fun ConversationScreen(
    state: HopUiState,
    peer: String,
    controller: HopController,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val c = Hop.c
    val context = LocalContext.current
    // prefs is null when the application context is not a HopApplication. In that case the
    // nearby-friends flag reads as off, and enabling it does nothing.
    val prefs = (context.applicationContext as? HopApplication)?.prefs
    val request = state.requests.firstOrNull { it.contact.key == peer }
    // Falls back to the request's contact, so a stranger with a pending request still has a name,
    // an avatar and a panel.
    val contact = state.contact(peer) ?: request?.contact
    // With neither a contact nor a request, the first 12 characters of the peer key stand in as
    // the name.
    val peerName = contact?.name ?: peer.take(12)
    val items = state.messages[peer].orEmpty()
    val blocked = contact?.blocked == true
    val isRequest = request != null
    // The peer counts as reachable over the internet if the contact is online, or if any ring
    // entry for this key is marked viaInternet.
    val onInternet = contact?.online == true || state.ring.any { it.key == peer && it.viaInternet }
    val path = DeliveryPath.of(contact?.hops, onInternet, state.grid.connected)
    val latestOutgoing = items.indexOfLast { it.outgoing }
    // Accounts for the spacer item at the top of the list, so message i sits at list index i + 1.
    val headerRows = 1

    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Every state below is keyed on peer. Opening another chat starts with no reply, no open sheet
    // and no error.
    val replyTo = remember(peer) { mutableStateOf<ChatItem?>(null) }
    val actionsFor = remember(peer) { mutableStateOf<ChatItem?>(null) }
    val viewer = remember(peer) { mutableStateOf<ChatItem?>(null) }
    val sendError = remember(peer) { mutableStateOf<String?>(null) }
    val panel = remember(peer) { mutableStateOf(false) }
    val panelSheet = remember(peer) { mutableStateOf<PanelSheet?>(null) }

    // The open chat is marked read and kept out of notifications until the screen leaves.
    DisposableEffect(peer) {
        // Keyed on peer, so switching chats runs the disposal for the old chat and then openChat
        // for the new one.
        controller.openChat(peer)
        ChatDisposable(controller)
    }
    LaunchedEffect(items.size) {
        // Runs whenever the message count changes, including after a deletion. For example, with 5
        // messages it scrolls to index 4 + 1 = 5, which is the last message below the header
        // spacer.
        if (items.isNotEmpty()) listState.animateScrollToItem(items.size - 1 + headerRows)
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        BackHeader(onBack = onBack) {
            Row(
                Modifier.weight(1f).clickable(enabled = contact != null, role = Role.Button, onClickLabel = tr("Panel kontaktu")) { panel.value = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NodeAvatar(peerName, verified = contact?.verified == true, pending = contact?.verified != true, size = 36.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(peerName, style = Hop.t.titleS, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (contact != null) Text(reachLabel(contact), style = Hop.t.labelS, color = c.inkSecondary, maxLines = 1)
                }
                if (contact?.partner != null) verifiedPartnerChip()
            }
        }
        Hairline()
        // Lets each MessagePhoto load stored images through the controller without passing it down
        // every row.
        CompositionLocalProvider(LocalMessageImage provides MessageImageRef(controller)) {
            val rowContent = ConversationScreenItemContent(
                items, items, peerName, state, latestOutgoing, c, path, blocked, isRequest, replyTo, scope,
                listState, headerRows, controller, peer, sendError, actionsFor, viewer,
            )
            LazyColumn(Modifier.weight(1f).padding(horizontal = Space.s12), state = listState) {
                item { Spacer(Modifier.height(Space.s12)) }
                // Rows are keyed by message id, so a bubble's drag state follows its message when
                // earlier messages appear or vanish.
                items(items.size, key = { items[it].id }) { i -> rowContent(this, i) }
            }
        }
        when {
            // The order sets the priority: a pending request wins over a block, and a block wins
            // over the no-write notice. Rejecting a request also leaves the screen.
            request != null -> RequestBar(peerName, { controller.acceptRequest(peer) }, { controller.rejectRequest(peer); onBack() })
            blocked -> Row(Modifier.fillMaxWidth().padding(Space.margin), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Ta osoba jest zablokowana."), style = Hop.t.body, color = c.inkSecondary, modifier = Modifier.weight(1f))
                TextAction(tr("Odblokuj"), onClick = { controller.setBlocked(peer, false) }, color = c.cyan)
            }
            // This is false when contact is null, so an unknown peer falls through to the
            // composer, and the send result then reports the missing card.
            contact?.canWrite == false -> Text(
                tr("Nie możesz jeszcze pisać do tej osoby."),
                style = Hop.t.body, color = c.inkSecondary, modifier = Modifier.padding(Space.margin),
            )
            else -> Composer(peer, controller, replyTo, sendError)
        }
    }

    // Reply is offered only when the chat is neither blocked nor a request. Resend is offered only
    // for my own message whose status is FAILED.
    actionsFor.value?.let { item ->
        MessageActions(item, !blocked && !isRequest, { actionsFor.value = null },
            { setReplyTo(replyTo, item) }, { controller.deleteMessage(peer, item.id) },
            if (item.outgoing && item.status == MessageStatus.FAILED) ResendAction(controller, peer, item, sendError) else null)
    }
    viewer.value?.let { item -> ImageViewer(item, controller) { setViewer(viewer, null) } }

    // The panel needs a contact, so setting panel to true for an unknown peer shows nothing.
    if (panel.value && contact != null) {
        ContactPanelSheet(
            state, contact, !contact.isContact,
            onDismiss = { panel.value = false },
            onNickname = { controller.setNickname(peer, it) },
            onVerify = { panel.value = false; panelSheet.value = PanelSheet.VERIFY },
            onHideFrom = { on ->
                if (ContactPanel.hideNeedsStrangersToo(on, state.settings.hidden)) {
                    // The panel closes before the explanation sheet opens, and that sheet's
                    // buttons bring it back through backToPanel.
                    panel.value = false
                    panelSheet.value = PanelSheet.HIDE_NEEDS_STRANGERS
                } else {
                    // When hideNeedsStrangersToo is false, the per-contact setting is applied
                    // directly and the panel stays open.
                    controller.setHiddenFrom(peer, on)
                }
            },
            onHideFromStrangers = { on -> controller.updateSettings { it.copy(hidden = on) } },
            onAction = { action ->
                when (action) {
                    // Blocking and removing verification go through a confirmation sheet. Removing
                    // a contact happens at once. Deleting the chat also leaves the screen, because
                    // there is nothing left to show.
                    ContactPanel.Action.BLOCK -> { panel.value = false; panelSheet.value = PanelSheet.CONFIRM_BLOCK }
                    ContactPanel.Action.UNBLOCK -> controller.setBlocked(peer, false)
                    ContactPanel.Action.UNVERIFY -> { panel.value = false; panelSheet.value = PanelSheet.CONFIRM_UNVERIFY }
                    ContactPanel.Action.REMOVE_CONTACT -> { panel.value = false; controller.removeContact(peer) }
                    ContactPanel.Action.DELETE_CHAT -> { panel.value = false; controller.deleteConversation(peer); onBack() }
                }
            },
            // The nearby-friends hint is left out once that setting is on.
            nearbyFriendsOn = prefs?.state?.collectAsState()?.value?.nearbyFriends == true,
            onNearbyMuted = { muted -> controller.setNearbyMuted(peer, muted) },
            onEnableNearby = { prefs?.update { it.copy(nearbyFriends = true) } },
        )
    }
    // Only one follow-up sheet shows at a time, and null shows none. Dismissing any of them
    // returns to the panel through the BackToPanelRef callbacks.
    when (panelSheet.value) {
        PanelSheet.VERIFY -> AddVerifySheet(
            state, controller, BackToPanelRef1(panelSheet, panel), onOpen,
            AddVerifyTarget(peer, addVerifyLabel(peerName, contact?.isContact == true), true),
        )
        PanelSheet.HIDE_NEEDS_STRANGERS -> HopSheet(BackToPanelRef2(panelSheet, panel)) {
            Text(tr("Działa tylko, gdy ukrywasz się przed obcymi"), style = Hop.t.title, color = c.inkPrimary)
            Spacer(Modifier.height(Space.s8))
            Text(
                tr("Przez radio nie da się ukryć przed jedną obcą osobą — ukryjesz się przed wszystkimi obcymi; zobaczą Cię jako szarą kropkę bez imienia."),
                style = Hop.t.body, color = c.inkSecondary,
            )
            Spacer(Modifier.height(Space.s16))
            PrimaryButton(tr("Włącz też ukrywanie przed obcymi"), {
                // Turns on both the per-contact hiding and the global hidden setting, because the
                // explanation says one does not work without the other. It then returns to the
                // panel.
                controller.setHiddenFrom(peer, true)
                controller.updateSettings { it.copy(hidden = true) }
                backToPanel(panelSheet, panel)
            }, Modifier.fillMaxWidth())
            Spacer(Modifier.height(Space.s8))
            SecondaryButton(tr("Anuluj"), BackToPanelRef2(panelSheet, panel), Modifier.fillMaxWidth())
        }
        PanelSheet.CONFIRM_BLOCK, PanelSheet.CONFIRM_UNVERIFY -> {
            // One sheet serves both confirmations, and block picks its title, text and button.
            val block = panelSheet.value == PanelSheet.CONFIRM_BLOCK
            HopSheet(BackToPanelRef3(panelSheet, panel)) {
                Text(
                    if (block) tr("Zablokować {0}?", peerName) else tr("Cofnąć weryfikację {0}?", peerName),
                    style = Hop.t.title, color = c.inkPrimary,
                )
                Spacer(Modifier.height(Space.s8))
                Text(
                    if (block) tr("Zablokowana osoba nie może do Ciebie pisać. Jej zaszyfrowane wiadomości do innych nadal są przekazywane — tak działa mesh.")
                    else tr("Ta osoba wróci do niezweryfikowanych kontaktów. Zweryfikujesz ją ponownie, skanując jej kod."),
                    style = Hop.t.body, color = c.inkSecondary,
                )
                Spacer(Modifier.height(Space.s16))
                SecondaryButton(if (block) tr("Zablokuj") else tr("Cofnij weryfikację"), {
                    if (block) controller.setBlocked(peer, true) else controller.unverifyContact(peer)
                    // A confirmed action clears the sheet without reopening the panel, while
                    // Cancel goes back to the panel.
                    panelSheet.value = null
                }, Modifier.fillMaxWidth(), textColor = c.redText)
                Spacer(Modifier.height(Space.s8))
                SecondaryButton(tr("Anuluj"), BackToPanelRef3(panelSheet, panel), Modifier.fillMaxWidth())
            }
        }
        null -> Unit
    }
}

/**
 * Null clears the reply. It is used by the swipe, the actions sheet and the composer after a
 * successful send.
 */
internal fun setReplyTo(replyTo: MutableState<ChatItem?>, item: ChatItem?) {
    replyTo.value = item
}

internal fun setActionsFor(actionsFor: MutableState<ChatItem?>, item: ChatItem?) {
    actionsFor.value = item
}

/**
 * Generic over the held type, so the same setter can close any nullable sheet state.
 */
internal fun <T> setViewer(viewer: MutableState<T?>, value: T?) {
    viewer.value = value
}

internal fun setSendError(sendError: MutableState<String?>, text: String?) {
    sendError.value = text
}

/** Closes the sheet over the contact panel and shows the panel again. */
internal fun backToPanel(panelSheet: MutableState<PanelSheet?>, panel: MutableState<Boolean>) {
    // Both writes happen in one callback, so the next recomposition shows the panel without the
    // sheet.
    panelSheet.value = null
    panel.value = true
}

/** What to tell the user about a send; null when it went out. */
internal fun sendErrorText(r: SendResult): String? = when (r) {
    // Returning null for Sent lets the composer clear any earlier error with the same call that
    // would show a new one.
    SendResult.Sent -> null
    SendResult.Empty -> tr("Wiadomość jest pusta.")
    SendResult.NotReady -> tr("HOP jeszcze startuje. Spróbuj za chwilę.")
    SendResult.UnknownRecipient -> tr("Nie masz jeszcze karty tej osoby. Dodaj ją kodem HOP.")
    SendResult.TooLarge -> tr("Wiadomość jest za duża.")
    SendResult.InvalidRecipientKey -> tr("Klucz tej osoby jest nieprawidłowy. Zweryfikuj ją jeszcze raz.")
}

@Composable
private fun RequestBar(name: String, onAccept: () -> Unit, onReject: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(Space.margin)) {
        // Accept keeps the screen open and lets the composer replace this bar. Reject is wired by
        // the caller to also go back.
        Text(tr("{0} chce z Tobą pisać.", name), style = Hop.t.bodyStrong, color = Hop.c.inkPrimary)
        Spacer(Modifier.height(Space.s12))
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s8)) {
            SecondaryButton(tr("Odrzuć"), onReject, Modifier.weight(1f))
            PrimaryButton(tr("Przyjmij"), onAccept, Modifier.weight(1f))
        }
    }
}

/** Text, an optional photo, reply and timer; the send button works only with something to send. */
@Composable
private fun Composer(peer: String, controller: HopController, replyTo: MutableState<ChatItem?>, sendError: MutableState<String?>) {
    val c = Hop.c
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The text, photo, its error and the timer are remembered per peer, so a draft does not carry
    // over into another chat. The open state of the timer sheet is not keyed.
    var text by remember(peer) { mutableStateOf("") }
    val photo = remember(peer) { mutableStateOf<ByteArray?>(null) }
    val photoError = remember(peer) { mutableStateOf<String?>(null) }
    var timer by remember(peer) { mutableStateOf<MessageTimer?>(null) }
    var timerSheet by remember { mutableStateOf(false) }
    // The system picker returns null when the user backs out, and that is ignored. A chosen image
    // is loaded in a coroutine that fills either photo or photoError.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadPickedPhoto(context, uri, photoError, photo) }
    }
    // A photo alone is enough to send. Text made only of whitespace with no photo is not.
    val canSend = text.isNotBlank() || photo.value != null
    Column(Modifier.fillMaxWidth().background(c.surface1)) {
        Hairline()
        (sendError.value ?: photoError.value)?.let {
            // A send error is shown in place of a photo error when both are set. The polite live
            // region lets screen readers announce it.
            Text(
                it, style = Hop.t.bodyS, color = c.redText,
                modifier = Modifier.padding(horizontal = Space.margin, vertical = 4.dp).semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        replyTo.value?.let { r ->
            ComposerNote(tr("Odpowiedź: {0}", r.preview), G.REPLY) { setReplyTo(replyTo, null) }
        }
        if (photo.value != null) ComposerNote(tr("Zdjęcie"), G.PHOTO) { photo.value = null }
        // Clearing the timer note sets the timer back to no limit.
        timer?.let { t -> ComposerNote(t.label, G.TIMER) { timer = null } }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTap(G.PHOTO, tr("Dodaj zdjęcie"), { pick.launch("image/*") }, c.inkSecondary)
            IconTap(G.TIMER, tr("Czas życia wiadomości"), { timerSheet = true }, if (timer != null) c.cyan else c.inkSecondary)
            Box(
                Modifier.weight(1f).heightIn(min = 40.dp).clip(RoundedCornerShape(20.dp))
                    .background(c.bgBase).border(c.hairline, c.lineHair, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (text.isEmpty()) Text(tr("Wiadomość"), style = Hop.t.body, color = c.inkTertiary)
                BasicTextField(
                    value = text,
                    onValueChange = { text = it; sendError.value = null },
                    textStyle = Hop.t.body.copy(color = c.inkPrimary),
                    cursorBrush = SolidColor(c.cyan),
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = tr("Wiadomość") },
                )
            }
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(24.dp))
                    .clickable(enabled = canSend, role = Role.Button, onClickLabel = tr("Wyślij")) {
                        // The draft takes the text, photo, reply and timer as they are at the
                        // moment of the tap.
                        val draft = Draft(text, photo.value, replyTo.value, timer)
                        controller.send(peer, draft) { r ->
                            setSendError(sendError, sendErrorText(r))
                            if (r == SendResult.Sent) {
                                text = ""
                                photo.value = null
                                setReplyTo(replyTo, null)
                            }
                        }
                    }
                    .semantics { contentDescription = tr("Wyślij") },
                contentAlignment = Alignment.Center,
            ) { Glyph(G.SEND, if (canSend) c.cyan else c.inkTertiary, size = 24.dp) }
        }
    }
    // Lists "no limit" as a null option first, then MessageTimer.OPTIONS. The current choice is
    // drawn in the accent colour, and picking any option closes the sheet.
    if (timerSheet) {
        HopSheet(onDismiss = { timerSheet = false }) {
            Text(tr("Czas życia wiadomości"), style = Hop.t.title, color = c.inkPrimary)
            Spacer(Modifier.height(Space.s12))
            (listOf<MessageTimer?>(null) + MessageTimer.OPTIONS).forEach { option ->
                TextAction(
                    option?.label ?: tr("Bez limitu"),
                    onClick = { timer = option; timerSheet = false },
                    color = if (option == timer) c.cyan else c.inkPrimary,
                    style = Hop.t.body,
                )
            }
        }
    }
}

@Composable
private fun ComposerNote(text: String, glyph: G, onClear: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = Space.margin, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Glyph(glyph, Hop.c.cyan, size = 16.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, style = Hop.t.bodyS, color = Hop.c.inkSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        IconTap(G.CLOSE, tr("Usuń"), onClear, Hop.c.inkTertiary)
    }
}

/** A message bubble with its quote, photo, time and, for my messages, the delivery status. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBlock(
    item: ChatItem,
    peerName: String,
    nowSec: Long,
    replyName: String?,
    showStatus: Boolean,
    lastOfGroup: Boolean,
    latestOutgoing: Boolean,
    path: DeliveryPath,
    canAct: Boolean,
    onReply: () -> Unit,
    onActions: () -> Unit,
    onView: () -> Unit,
    onQuoted: () -> Unit,
    onResend: () -> Unit,
) {
    val c = Hop.c
    val scope = rememberCoroutineScope()
    // The horizontal drag offset is kept per message id, so a reused row does not inherit another
    // message's swipe.
    val drag = remember(item.id) { Animatable(0f) }
    val mine = item.outgoing
    val big = Radius.bubble
    val tail = if (lastOfGroup) Radius.tail else big
    // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart. My messages get the small
    // tail at the bottom end and the peer's at the bottom start, and only the last bubble of a
    // group gets it.
    val shape = if (mine) RoundedCornerShape(big, big, tail, big) else RoundedCornerShape(big, big, big, tail)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .offset { IntOffset(drag.value.roundToInt(), 0) }
                // Swiping the bubble to the side replies to it.
                .pointerInput(item.id, canAct) {
                    // Without canAct, no drag handler is installed, so the bubble cannot be swiped
                    // to reply.
                    if (!canAct) return@pointerInput
                    val limit = 72.dp.toPx()
                    // The drag only moves right, clamped between 0 and limit. Letting go at 80% of
                    // the limit or more replies: with a 72 dp limit, the threshold is 57.6 dp. The
                    // bubble always springs back afterwards, and a cancelled drag animates back
                    // without replying.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (drag.value >= limit * 0.8f) onReply()
                            scope.launch { animateDragBackSpring(drag) }
                        },
                        onDragCancel = { scope.launch { animateDragBack(drag) } },
                    ) { change, amount ->
                        change.consume()
                        // Each drag step adds the delta to the current offset and clamps it, so
                        // dragging left past zero stays at zero.
                        scope.launch { dragSnap(drag, (drag.value + amount).coerceIn(0f, limit)) }
                    }
                }
                .clip(shape)
                .background(if (mine) c.blue else c.surface2)
                .combinedClickable(onLongClick = onActions, onClick = { if (item.hasImage) onView() })
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            val ink = if (mine) c.iceInk else c.inkPrimary
            // The quote shows only when a reply name was resolved, and tapping it calls onQuoted.
            if (replyName != null) {
                Column(
                    Modifier.clip(RoundedCornerShape(10.dp)).background(ink.copy(alpha = 0.10f))
                        .clickable(role = Role.Button, onClick = onQuoted).padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(replyName, style = Hop.t.labelS, color = ink)
                    Text(item.replyPreview.orEmpty(), style = Hop.t.bodyS, color = ink.copy(alpha = 0.8f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(4.dp))
            }
            if (item.hasImage) {
                MessagePhoto(item, onView)
                // The gap under the photo is added only when text follows it.
                if (item.text.isNotBlank()) Spacer(Modifier.height(6.dp))
            }
            if (item.text.isNotBlank()) Text(item.text, style = Hop.t.body, color = ink)
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // deleteAtSec wins over expiresAtSec. For example, with an end at 1000 and now at
                // 940, the label is durationLabel(60). Once the end has passed, a read-timer
                // message shows only the glyph.
                val endsAtSec = item.deleteAtSec ?: item.expiresAtSec
                if (endsAtSec != null && endsAtSec > nowSec) {
                    Glyph(G.TIMER, ink.copy(alpha = 0.7f), size = 12.dp)
                    Spacer(Modifier.width(2.dp))
                    Text(durationLabel(endsAtSec - nowSec), style = Hop.t.labelS, color = ink.copy(alpha = 0.7f))
                    Spacer(Modifier.width(6.dp))
                } else if (item.disappearAfterReadSec != null) {
                    Glyph(G.TIMER, ink.copy(alpha = 0.7f), size = 12.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text(timeLabel(item.shownAtSec), style = Hop.t.labelS, color = ink.copy(alpha = 0.7f))
            }
        }
        // Status is shown only when the caller asks for it.
        if (showStatus) {
            val failed = item.status == MessageStatus.FAILED
            Row(
                Modifier.padding(top = 2.dp, end = 4.dp).semantics(mergeDescendants = true) {
                    // Only the newest outgoing message's status is a live region, so screen
                    // readers announce its changes without reading every older status.
                    if (latestOutgoing) liveRegion = LiveRegionMode.Polite
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val (label, glyph) = statusLabel(item.status, path)
                Glyph(glyph, if (failed) c.redText else c.inkTertiary, size = 12.dp)
                Spacer(Modifier.width(4.dp))
                Text(label, style = Hop.t.labelS, color = if (failed) c.redText else c.inkTertiary)
                // Retry appears under a failed message only when the chat still allows actions.
                if (failed && canAct) {
                    Spacer(Modifier.width(8.dp))
                    TextAction(tr("Ponów"), onClick = onResend, color = c.cyan, style = Hop.t.label)
                }
            }
        }
    }
}

/** The status line under my message, with the way it is going. */
private fun statusLabel(status: MessageStatus?, path: DeliveryPath): Pair<String, G> {
    // The waiting text depends on how the message would travel. It is shared by a null status and
    // the CREATED and QUEUED statuses.
    val waiting = when (path) {
        DeliveryPath.INTERNET -> tr("Czeka · przez internet")
        DeliveryPath.RELAY_WAITING -> tr("Czeka, aż osoba będzie online")
        DeliveryPath.MESH -> tr("Czeka na zasięg")
    }
    return when (status) {
        null, MessageStatus.CREATED, MessageStatus.QUEUED -> waiting to G.WAITING
        MessageStatus.FORWARDING -> tr("Przekazywana") to G.FORWARDING
        MessageStatus.IN_MESH -> tr("W sieci") to G.IN_MESH
        MessageStatus.DELIVERED -> tr("Dostarczona") to G.DELIVERED
        MessageStatus.READ -> tr("Przeczytana") to G.CHECK
        MessageStatus.EXPIRED -> tr("Wygasła") to G.EXPIRED
        MessageStatus.FAILED -> tr("Nie wysłano") to G.WARNING
    }
}

@Composable
private fun MessagePhoto(item: ChatItem, onView: () -> Unit) {
    // Outside a provider, this local falls back to a loader that always returns null.
    val load = LocalMessageImage.current
    // A photo just sent is still in memory; others are read from storage.
    val image by rememberStoredImage(item.id, item.hasImage, 640) { id -> item.image ?: load(id) }
    Box(
        Modifier.size(220.dp, 180.dp).clip(RoundedCornerShape(12.dp)).background(Hop.c.surface3)
            .clickable(role = Role.Image, onClickLabel = tr("Pokaż zdjęcie"), onClick = onView),
        contentAlignment = Alignment.Center,
    ) {
        // Any state other than Ready or Loading shows a placeholder glyph instead of an error.
        when (val img = image) {
            is ImageLoad.Ready -> Image(img.bitmap, tr("Zdjęcie"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            ImageLoad.Loading -> CircularProgressIndicator(color = Hop.c.cyan)
            else -> Glyph(G.PHOTO, Hop.c.inkTertiary, size = 32.dp)
        }
    }
}

@Composable
private fun ImageViewer(item: ChatItem, controller: HopController, onClose: () -> Unit) {
    // Loads through the controller via LoadMessageImageRef rather than LocalMessageImage, with a
    // larger size argument than the bubble's.
    val image by rememberStoredImage(item.id, item.hasImage, 1600, LoadMessageImageRef(controller))
    // Turning off the platform default width lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Hop.c.bgVoid), contentAlignment = Alignment.Center) {
            // A failed load shows a text message, and the close button is still drawn over it.
            when (val img = image) {
                is ImageLoad.Ready -> Image(img.bitmap, tr("Zdjęcie"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                ImageLoad.Loading -> CircularProgressIndicator(color = Hop.c.cyan)
                else -> Text(tr("Nie udało się wczytać zdjęcia."), style = Hop.t.body, color = Hop.c.inkSecondary)
            }
            Box(Modifier.align(Alignment.TopEnd).padding(Space.s8)) {
                IconTap(G.CLOSE, tr("Zamknij"), onClose, Hop.c.inkPrimary)
            }
        }
    }
}

@Composable
private fun MessageActions(
    item: ChatItem,
    canReply: Boolean,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onResend: (() -> Unit)?,
) {
    // Copy offers only the message text, so it is shown only when that text is not blank.
    val clipboard = LocalClipboardManager.current
    HopSheet(onDismiss = onDismiss) {
        Text(item.preview, style = Hop.t.body, color = Hop.c.inkSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(Space.s16))
        if (item.text.isNotBlank()) {
            SecondaryButton(tr("Kopiuj"), { clipboard.setText(AnnotatedString(item.text)); onDismiss() }, Modifier.fillMaxWidth(), G.COPY)
            Spacer(Modifier.height(Space.s8))
        }
        if (canReply) {
            SecondaryButton(tr("Odpowiedz"), { onReply(); onDismiss() }, Modifier.fillMaxWidth(), G.REPLY)
            Spacer(Modifier.height(Space.s8))
        }
        if (onResend != null) {
            // Shown only when a resend action was passed in, which is the case for my failed
            // messages.
            SecondaryButton(tr("Ponów"), { onResend(); onDismiss() }, Modifier.fillMaxWidth(), G.RESTART)
            Spacer(Modifier.height(Space.s8))
        }
        // Delete is always offered. Like every button here, it dismisses the sheet after acting.
        SecondaryButton(tr("Usuń"), { onDelete(); onDismiss() }, Modifier.fillMaxWidth(), G.TRASH, textColor = Hop.c.redText)
    }
}
