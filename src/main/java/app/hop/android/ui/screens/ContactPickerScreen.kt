/*
 * Builds the new-chat list from the UI state. Only contacts that can be written to, are not
 * blocked and are real contacts are kept, and these are split into those in range and those out of
 * range. The lazy list shows the in-range rows first, then a label with the out-of-range rows,
 * then a trailing spacer. Two pieces of local state drive sheets over the list: a long-pressed
 * contact opens a detail sheet, and the header action opens a scan sheet. A scanned or pasted code
 * goes through scanOutcome before onAdd is called. ContactRow marks a row as away by the opposite
 * of the online-or-hops rule that the split uses.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi
import app.hop.android.model.HopUiState
import app.hop.android.model.ImportResult
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.model.NodeId
import app.hop.core.protocol.ProfileCard

/**
 * New chat: contacts in range first, then those out of range (their message waits). A card from a
 * scanned or pasted code is added through [onAdd] and opened.
 */
@Composable
fun ContactPickerScreen(
    state: HopUiState,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onAdd: (ProfileCard, Boolean) -> Unit,
) {
    val c = Hop.c
    // All three conditions must hold. A blocked contact, a non-contact, or one that cannot be
    // written to never appears in either section.
    val contacts = state.contacts.filter { it.canWrite && !it.blocked && it.isContact }
    // A known hop count alone is enough to count as in range. For example, an offline contact with
    // hops = 2 is listed here, while one with hops = null that is offline is not.
    val inRange = contacts.filter { it.online || it.hops != null }
    // Removes the in-range contacts from the filtered list and keeps the remaining ones in their
    // original order, so the two sections never share a contact.
    val outOfRange = contacts - inRange.toSet()
    // Holds the contact whose detail sheet is open. Null means no sheet is shown, and a long press
    // on a row sets it.
    val actions = remember { mutableStateOf<ContactUi?>(null) }
    var scanning by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // The trailing "add contact" action opens the scan sheet below instead of leaving the
        // screen.
        BackHeader(onBack = onBack, trailing = { TextAction(tr("Dodaj kontakt"), { scanning = true }, color = c.cyan) }) { writeHintText() }
        Hairline()
        // The empty hint sits above the list, which is still composed and then holds only the
        // trailing spacer.
        if (contacts.isEmpty()) {
            Text(
                tr("Nie masz jeszcze kontaktów. Dodaj kogoś kodem HOP."),
                style = Hop.t.body, color = c.inkSecondary,
                modifier = Modifier.padding(Space.margin),
            )
        }
        LazyColumn(Modifier.weight(1f)) {
            items(inRange.size, ContactPickerKeyLambda({ it.key }, inRange), ContactPickerContentTypeLambda(ContactPickerNullKey, inRange)) { i ->
                ContactPickerItem(inRange, onOpen, actions)(this, i)
            }
            // The out-of-range label is added only when that section has rows, so no header floats
            // over nothing.
            if (outOfRange.isNotEmpty()) item(content = outOfRangeLabel)
            items(outOfRange.size, ContactPickerRowKeyLambda({ it.key }, outOfRange), ContactPickerRowContentTypeLambda(ContactPickerRowNullKey, outOfRange)) { i ->
                ContactPickerRowItem(outOfRange, onOpen, actions)(this, i)
            }
            item(content = spacerBelowLabel)
        }
    }

    actions.value?.let { contact ->
        HopSheet(onDismiss = { actions.value = null }) {
            Text(contact.name, style = Hop.t.title, color = c.inkPrimary)
            // If the key does not parse as a hex node id, runCatching turns the failure into null
            // and the ID line is left out instead of the sheet failing.
            runCatching { NodeId.fromHex(contact.key).fingerprint() }.getOrNull()?.let {
                Text("ID $it", style = Hop.t.dataMono, color = c.inkSecondary)
            }
            Text(reachLabel(contact), style = Hop.t.body, color = c.inkSecondary)
            Spacer(Modifier.height(Space.s16))
            // The sheet is cleared before the chat opens, so it is not still set when the picker
            // is shown again.
            PrimaryButton(tr("Napisz wiadomość"), { actions.value = null; onOpen(contact.key) }, Modifier.fillMaxWidth())
        }
    }
    if (scanning) {
        HopSheet(onDismiss = { scanning = false }) {
            Text(tr("Zeskanuj kod"), style = Hop.t.title, color = c.inkPrimary)
            Spacer(Modifier.height(Space.s12))
            // The card is parsed here and handed to onAdd, which adds it as a contact.
            ScanPanel(state, { code, scanned, done ->
                when (val o = scanOutcome(code, state.selfKey, scanned)) {
                    is ScanOutcome.Problem -> done(ImportResult.Problem(o.message))
                    is ScanOutcome.Added -> {
                        // The card is added before done reports it, so the contact already exists
                        // when the panel offers to open the chat. The scanned flag tells onAdd
                        // whether the code came from the camera or was pasted.
                        onAdd(o.card, scanned)
                        done(ImportResult.Added(o.card.nodeId.hex(), o.card.displayName, o.verified, false))
                    }
                }
            }, { scanning = false; onOpen(it) }, { scanning = false })
            Spacer(Modifier.height(Space.s12))
            // Cancel does the same as dismissing the sheet and adds nothing.
            SecondaryButton(tr("Anuluj"), { scanning = false }, Modifier.fillMaxWidth())
        }
    }
}

/** One contact in the picker: tap writes, long press shows who it is. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ContactRow(contact: ContactUi, onLongClick: () -> Unit, onClick: () -> Unit) {
    val c = Hop.c
    // A contact is away only when it has no hop count and is not online, which is exactly the
    // out-of-range case in the picker. It dims the avatar and the reach label.
    val away = contact.hops == null && !contact.online
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(role = Role.Button, onLongClick = onLongClick, onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(horizontal = Space.margin, vertical = Space.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An unverified contact is drawn as pending and also gets the "unverified" tag at the end
        // of the row.
        NodeAvatar(contact.name, verified = contact.verified, pending = !contact.verified, size = 44.dp, offline = away)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.name, style = Hop.t.bodyStrong, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(reachLabel(contact), style = Hop.t.bodyS, color = if (away) c.inkTertiary else c.inkSecondary, maxLines = 1)
        }
        if (!contact.verified) Text(tr("niezweryfikowany"), style = Hop.t.labelS, color = c.inkTertiary)
    }
    // The divider is inset from the start, so it does not run under the avatar column.
    Hairline(Modifier.padding(start = 76.dp))
}
