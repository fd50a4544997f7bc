/*
 * Lays out the Chats tab as one lazy list: two action buttons, an entry for pending requests, a
 * strip of verified contacts, the conversations, then people nearby. All of these come from the
 * sections that ChatList.of derives from the UI state. Sheets are driven by small mutable holders
 * owned by the screen. Each row's long-press and swipe handlers are built on actions and confirm.
 * The actions sheet's delete only fills confirm, and only the confirm sheet calls onDelete. The
 * adding and addingOpen holders drive the add/verify sheet. The helpers below set these holders,
 * build rows and turn a contact's reach into a label.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.ChatList
import app.hop.android.model.ChatSummary
import app.hop.android.model.ContactUi
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.timeLabel
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.Pill
import app.hop.android.ui.components.RootHeader
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import kotlinx.coroutines.launch

/** The Chats tab: requests entry, verified strip, conversations, people nearby. */
@Composable
fun ChatsScreen(
    state: HopUiState,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onRequests: () -> Unit,
    onDelete: (String) -> Unit,
    controller: HopController,
) {
    val c = Hop.c
    val reduced = Hop.motion.reduced
    // Recomputed on every recomposition from the current state, including the strangers setting,
    // so the sections always match what is passed in.
    val sections = ChatList.of(state.chats, state.requests, state.contacts, state.ring, state.settings.strangers)
    val chats = sections.conversations
    // The chat waiting for delete confirmation. While it is non-null, the confirm sheet below the
    // list is shown.
    val confirm = remember { mutableStateOf<ChatSummary?>(null) }
    // The chat whose actions sheet is open. Null hides that sheet.
    val actions = remember { mutableStateOf<ChatSummary?>(null) }
    // Kept apart from addingOpen, because the sheet can be open with a null target.
    val adding = remember { mutableStateOf<AddVerifyTarget?>(null) }
    val addingOpen = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        RootHeader(tr("Czaty"))
        LazyColumn(Modifier.weight(1f)) {
            item(content = chatsTopSpacer)
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = Space.margin), horizontalArrangement = Arrangement.spacedBy(Space.s8)) {
                    SecondaryButton(tr("Nowa rozmowa"), onNew, Modifier.weight(1f), G.PEN)
                    // The handler is built on the same adding and addingOpen holders that the
                    // sheet at the end of the screen reads, here with a null target.
                    SecondaryButton(tr("Dodaj osobę"), AddVerifyOpen(null, adding, addingOpen), Modifier.weight(1f), G.QR)
                }
            }
            // The requests entry appears only when at least one request is pending.
            if (state.requests.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(Space.s16))
                    RequestsEntry(state.requests.size, onRequests)
                }
            }
            if (sections.verified.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(Space.s16))
                    LazyRow(contentPadding = PaddingValues(horizontal = Space.margin - 4.dp)) {
                        val strip = sections.verified
                        // Keying tiles by contact key keeps each tile's identity when the strip
                        // reorders.
                        items(strip.size, VerifiedStripKeyAt({ it.key }, strip), VerifiedStripContentTypeAt(VerifiedStripNullKey, strip)) { i ->
                            VerifiedStripItemContent(strip, reduced, onOpen, c)(this, i)
                        }
                    }
                }
            }
            item(content = spacerBelowLabel)
            if (chats.isEmpty()) {
                item {
                    Text(
                        tr("Nie masz jeszcze rozmów."),
                        style = Hop.t.body, color = c.inkSecondary,
                        modifier = Modifier.padding(horizontal = Space.margin),
                    )
                }
            }
            // Each row is keyed by its contact key, so animateItem can follow a row when the order
            // changes. Lazy list keys must be unique, so a key appearing twice in chats throws.
            items(chats.size, ItemsKeyAt({ it.contact.key }, chats), ItemsTypeAt(ItemsNoType, chats)) { i ->
                val s = chats[i]
                // One chat entry: the swipe-to-delete row and an inset divider, moving together.
                Column(Modifier.listMotion(this, reduced)) {
                    // remember(s) keeps one handler per summary across recompositions, rebuilding
                    // it only when that summary changes.
                    SwipeToDelete(remember(s) { ShowConfirm(s, confirm) }) {
                        // Rebuilt when either the summary or onOpen changes, so a click never
                        // calls a stale onOpen.
                        ChatRow(s, remember(s) { ShowActions(s, actions) }, remember(onOpen, s) { ChatOpenClick(onOpen, s) })
                    }
                    Hairline(Modifier.padding(start = 76.dp))
                }
            }
            val nearby = sections.nearby
            if (nearby.isNotEmpty()) {
                item {
                    SectionLabel(tr("W pobliżu"), modifier = Modifier.padding(start = Space.margin, top = Space.s24, bottom = 4.dp))
                }
                items(nearby.size, ItemsKeyAt2({ it.key }, nearby), ItemsTypeAt2(ContactPickerNullKey, nearby)) { i ->
                    NearbyPersonItem(nearby, reduced, controller, onOpen, adding, addingOpen)(this, i)
                }
            }
            item(content = spacerBelowLabel)
        }
    }

    // Shown while actions holds a chat. Dismissing the sheet clears the holder.
    actions.value?.let { s ->
        HopSheet(onDismiss = { actions.value = null }) {
            Text(s.contact.name, style = Hop.t.title, color = c.inkPrimary)
            Spacer(Modifier.height(Space.s16))
            // Clearing actions first ensures the sheet is gone when the conversation opens.
            SecondaryButton(tr("Otwórz rozmowę"), { actions.value = null; onOpen(s.contact.key) }, Modifier.fillMaxWidth(), G.CHATS)
            Spacer(Modifier.height(Space.s8))
            // Deleting asks first, as the swipe does.
            SecondaryButton(tr("Usuń rozmowę"), { actions.value = null; setConfirm(confirm, s) }, Modifier.fillMaxWidth(), G.TRASH, textColor = c.redText)
        }
    }
    // This is the only place that calls onDelete. It is reached from the swipe and from the
    // actions sheet.
    confirm.value?.let { s ->
        HopSheet(onDismiss = { confirm.value = null }) {
            Text(tr("Usunąć rozmowę z {0}?", s.contact.name), style = Hop.t.title, color = c.inkPrimary)
            Spacer(Modifier.height(Space.s8))
            Text(tr("Wiadomości znikną z tego telefonu."), style = Hop.t.body, color = c.inkSecondary)
            Spacer(Modifier.height(Space.s16))
            // onDelete receives only the contact key. The sheet closes before the deletion runs.
            SecondaryButton(tr("Usuń"), { confirm.value = null; onDelete(s.contact.key) }, Modifier.fillMaxWidth(), G.TRASH, textColor = c.redText)
            Spacer(Modifier.height(Space.s8))
            SecondaryButton(tr("Anuluj"), { confirm.value = null }, Modifier.fillMaxWidth())
        }
    }
    if (addingOpen.value) {
        // adding.value may be null, which is the case the "Dodaj osobę" button sets.
        AddVerifySheet(state, controller, { addingOpen.value = false }, onOpen, adding.value)
    }
}

/**
 * Sets the chat for the actions sheet; null closes it.
 */
internal fun setActions(actions: MutableState<ChatSummary?>, s: ChatSummary?) {
    actions.value = s
}

/**
 * Sets the chat waiting for confirmation; null closes the confirm sheet.
 */
internal fun setConfirm(confirm: MutableState<ChatSummary?>, s: ChatSummary?) {
    confirm.value = s
}

/** Records the target and opens the add/verify sheet. */
internal fun openAdd(adding: MutableState<AddVerifyTarget?>, addingOpen: MutableState<Boolean>, target: AddVerifyTarget?) {
    // The target and the open flag change in the same composition, so the sheet's first frame
    // already sees this target.
    adding.value = target
    addingOpen.value = true
}

/** List items slide and fade into place, unless motion is reduced. */
internal fun Modifier.listMotion(scope: LazyItemScope, reduced: Boolean): Modifier =
    if (reduced) this else with(scope) { this@listMotion.animateItem() }

/** Swiping the row from the end asks [onDelete]; the row itself springs back. */
@Composable
internal fun SwipeToDelete(onDelete: () -> Unit, content: @Composable () -> Unit) {
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    // Only an end-to-start swipe is enabled. On dismiss it calls onDelete and then resets the
    // state, so the row springs back and nothing is removed until confirmation.
    SwipeToDismissBox(
        state,
        swipeDismissContent,
        enableDismissFromStartToEnd = false,
        onDismiss = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            scope.launch { state.reset() }
        },
    ) { content() }
}

/** One conversation (or request) in a list. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatRow(summary: ChatSummary, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    val c = Hop.c
    val contact = summary.contact
    val last = summary.last
    Row(
        Modifier.fillMaxWidth().background(c.bgBase)
            .combinedClickable(role = Role.Button, onLongClick = onLongClick, onClick = onClick)
            .heightIn(min = 72.dp)
            .padding(horizontal = Space.margin, vertical = Space.s12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar shows offline only when there is neither a hop count nor an online flag. An
        // unverified contact is drawn as pending.
        NodeAvatar(contact.name, verified = contact.verified, pending = !contact.verified, size = 44.dp, offline = contact.hops == null && !contact.online)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.name, style = Hop.t.bodyStrong, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Outgoing last messages get the "Ty: " prefix. An unread count above zero raises the
            // preview to primary ink.
            Text(
                if (last.outgoing) tr("Ty: {0}", last.preview) else last.preview,
                style = Hop.t.bodyS, color = if (summary.unread > 0) c.inkPrimary else c.inkSecondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(Space.s8))
        Column(horizontalAlignment = Alignment.End) {
            Text(timeLabel(last.shownAtSec), style = Hop.t.labelS, color = c.inkTertiary)
            if (summary.unread > 0) {
                Spacer(Modifier.height(4.dp))
                // The badge is capped: 150 unread shows "99+", while 99 shows "99".
                Pill(if (summary.unread > 99) "99+" else summary.unread.toString(), c.cyan, c.iceInk)
            }
        }
    }
}

@Composable
private fun RequestsEntry(count: Int, onRequests: () -> Unit) {
    // Tapping anywhere on the row calls onRequests. The Hairline below separates it from the list.
    Row(
        Modifier.fillMaxWidth().combinedClickableOnly(onRequests)
            .heightIn(min = 56.dp).padding(horizontal = Space.margin),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { askForContactText() }
        Pill(count.toString(), Hop.c.cyan, Hop.c.iceInk)
    }
    Hairline()
}

/**
 * Wraps combinedClickable with a click only, so callers such as the requests entry and the nearby
 * rows need no opt-in of their own.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableOnly(onClick: () -> Unit): Modifier =
    combinedClickable(role = Role.Button, onClick = onClick)

/** One person nearby that is not a contact yet. */
@Composable
internal fun NearbyPersonRow(ui: ContactUi, modifier: Modifier, onClick: () -> Unit, onAdd: (() -> Unit)?) {
    val c = Hop.c
    Row(
        modifier.fillMaxWidth().combinedClickableOnly(onClick)
            .heightIn(min = 64.dp).padding(horizontal = Space.margin, vertical = Space.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NodeAvatar(ui.name, pending = true, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(addVerifyLabel(ui.name, false), style = Hop.t.bodyStrong, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(reachLabel(ui), style = Hop.t.bodyS, color = c.inkSecondary, maxLines = 1)
        }
        // The "Dodaj" action appears only when the caller passes onAdd; otherwise the row can only
        // be tapped.
        if (onAdd != null) TextAction(tr("Dodaj"), onClick = onAdd, color = c.cyan)
    }
}

/** How a contact can be reached, as the strip tile shows it. */
internal fun stripReach(p: ContactUi): String = if (p.online) tr("online") else reachLabel(p)

/** How a contact can be reached: over the internet, next to you, some hops away, or not now. */
internal fun reachLabel(p: ContactUi): String = when {
    // Online is checked first, so an online contact that also has a hop count is labelled as
    // reached over the internet.
    p.online -> tr("online przez internet")
    // Null hops on an offline contact means no route right now.
    p.hops == null -> tr("poza zasięgiem")
    // One hop means a direct neighbour. Any other count, such as 3, uses the "{0} hop" form with
    // that number, and so do 0 and negative values.
    p.hops == 1 -> tr("obok")
    else -> tr("{0} hop", p.hops)
}
