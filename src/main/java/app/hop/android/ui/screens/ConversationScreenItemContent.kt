/*
 * Renders one message row of a conversation list. It works out the grouping, the replied-to
 * message and its label, and whether delivery status shows, then passes these with click callbacks
 * to MessageBlock, followed by a spacer. The callbacks only write the caller's shared
 * MutableStates (replyTo, actionsFor, viewer) or launch a scroll in the given coroutine scope, and
 * resend goes through ResendAction.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.ChatItem
import app.hop.android.model.DeliveryPath
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.ui.theme.HopColors
import app.hop.core.model.MessageStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConversationScreenItemContent(
    private val items: List<ChatItem>,
    private val allItems: List<ChatItem>,
    private val peerName: String,
    private val state: HopUiState,
    private val latestOutgoing: Int,
    private val colors: HopColors,
    private val path: DeliveryPath,
    private val blocked: Boolean,
    private val isRequest: Boolean,
    private val replyTo: MutableState<ChatItem?>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val headerRows: Int,
    private val controller: HopController,
    private val peer: String,
    private val sendError: MutableState<String?>,
    private val actionsFor: MutableState<ChatItem?>,
    private val viewer: MutableState<ChatItem?>,
) {
    /**
     * Called like a function with the lazy item scope and a row index into items.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A row ends its group when the next message changes direction or there is no next one,
        // because getOrNull gives null, which never equals a Boolean.
        val isLastOfGroup = allItems.getOrNull(index + 1)?.outgoing != item.outgoing
        val repliedTo = item.replyToId?.let { id -> allItems.firstOrNull { it.packetId == id } }
        // For example, an incoming reply whose target is outgoing gets tr("Ty"), and an outgoing
        // reply whose target is not loaded gets peerName.
        val replyName = item.replyToId?.let {
            when {
                repliedTo?.outgoing == true -> tr("Ty")
                repliedTo != null || item.outgoing -> peerName
                else -> tr("Ty")
            }
        }
        // Status tylko przy wychodzących: najnowsza, jeszcze niedostarczona albo w trybie wysokiego kontrastu.
        val shows = item.outgoing && (index == latestOutgoing ||
            item.status?.let { it < MessageStatus.DELIVERED || colors.highContrast } ?: true)
        MessageBlock(item, peerName, state.nowSec, replyName, shows, isLastOfGroup,
            index == latestOutgoing, path, !blocked && !isRequest,
            { replyTo.value = item },
            { actionsFor.value = item },
            { viewer.value = item },
            {
                // Does nothing when the quoted message was not found in allItems.
                repliedTo?.let { target ->
                    coroutineScope.launch {
                        // Looks up the index again at click time, so it uses the list as it is
                        // when tapped.
                        val i = allItems.indexOfFirst { it.packetId == target.packetId }
                        // Offsets by headerRows because header rows precede the messages, so
                        // message i sits at list position i + headerRows.
                        if (i >= 0) listState.animateScrollToItem(i + headerRows)
                    }
                }
            },
            ResendAction(controller, peer, item, sendError))
        // 12dp after a group's last message and 4dp between messages of the same group.
        Spacer(Modifier.height(if (isLastOfGroup) 12.dp else 4.dp))
    }
}
