/*
 * Builds the item sequence for the nearby feed inside a lazy list. The order is an optional
 * voice-rooms slot, a banner saying the feed is public, and an optional sponsored block. After
 * that come a network status line and the filtered broadcasts, or an empty-state message. Card
 * callbacks either call HopController methods directly or write into the MutableState holders
 * passed in, which the caller reads to open dialogs, menus or detail views.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerUi
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

/**
 * Must be called from a lazy list's content lambda; items appear in the order they are emitted
 * here. The sponsored cards are the only ones that receive nowMillis.
 */
fun LazyListScope.nearbyLazyContent(
    voiceRoomsContent: (@Composable () -> Unit)?,
    state: HopUiState,
    colors: HopColors,
    nowMillis: Long,
    controller: HopController,
    selectedPost: MutableState<String?>,
    boostTarget: MutableState<ReardenPost?>,
    replyTarget: MutableState<ReardenPost?>,
    menuPost: MutableState<ReardenPost?>,
    blockTarget: MutableState<PartnerUi?>,
    selectedHashtag: MutableState<String?>,
) {
    // The voice-rooms item is only present when its content is provided.
    if (voiceRoomsContent != null) {
        item(key = "voice-rooms") { voiceRoomsContent() }
    }

    val lazyListScope = this
    // Notice that the nearby feed is public and unencrypted.
    lazyListScope.item(key = "public-band") {
        Row(
            Modifier
                .padding(horizontal = Space.margin, vertical = 8.dp)
                .fillMaxWidth()
                .background(colors.amberDim, RoundedCornerShape(Radius.xs))
                .border(colors.hairline, colors.amber, RoundedCornerShape(Radius.xs))
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Glyph(G.LOCK_OPEN, colors.amber, size = 20.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(tr("Publiczne · nieszyfrowane"), color = colors.amber, style = Hop.t.label)
                Text(tr("Widzi to każdy telefon w okolicy."), color = colors.inkPrimary, style = Hop.t.bodyS)
            }
        }
    }
    // The sponsored heading, the ad cards and the local-feed header are emitted together. When
    // there are no sponsored posts, the broadcasts follow the status lines with no section header
    // at all.
    if (state.sponsored.isNotEmpty()) {
            item(key = "sponsored-top") {
                SectionLabel(tr("Sponsorowane"))
            }
            // Compose throws if two items in one list share a key. The "ad-" prefix keeps
            // sponsored keys apart from the fixed string keys used elsewhere in this list.
            items(state.sponsored, key = { it.postId.let { id -> "ad-$id" } }) { sp ->
                SponsoredPostCard(
                    sp = sp,
                    nowMillis = nowMillis,
                    onAuthorTap = controller::recordProfileView,
                    onReveal = controller::reveal,
                    onBoost = { boostTarget.value = it },
                    onReply = { replyTarget.value = it },
                    onStore = controller::storeForever,
                    onCopy = controller::copyPost,
                    onMenu = { menuPost.value = it },
                    onExpand = { selectedPost.value = it },
                    onBlock = { blockTarget.value = it },
                )
            }
            // This header separates the ads above from the mesh-delivered local posts below, so it
            // only makes sense when ads were shown.
            item(key = "local-header") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = Space.margin, top = Space.s12, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Glyph(G.NEARBY, colors.inkSecondary, size = 16.dp)
                    Spacer(Modifier.width(8.dp))
                    SectionLabel(tr("Z okolicy · przez mesh"))
                }
            }
    }

    // The queued count decides the wording. With queuedBroadcasts = 2 and ready = true, the queued
    // message appears. With 0 queued and ready = false, the plain startup message appears. This
    // item has no key, unlike the items above.
    if (state.queuedBroadcasts > 0 || !state.ready) {
        lazyListScope.item {
            // Status text is exposed as a polite live region.
            Text(
                if (state.queuedBroadcasts > 0) tr("Sieć się uruchamia — nadamy, gdy ruszy.") else tr("Sieć jeszcze się uruchamia."),
                color = colors.amber,
                style = Hop.t.body,
                modifier = Modifier
                    .padding(horizontal = Space.margin, vertical = 8.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }

    // Broadcasts from blocked partners are hidden; own broadcasts always show.
    val visibleBroadcasts = state.broadcasts.filter { post ->
        post.mine ||
            (post.author.partner?.partnerId?.let { it !in state.partnerChoices.blocked }) != false
    }
    // In the filter, let yields null when the author has no partner or no partnerId, and != false
    // counts that null as visible. So a post is hidden only when its partner id is in the blocked
    // set. If nothing remains, one message is shown, chosen by reachable: 0 gives the
    // no-one-nearby text, and any other count gives the quiet text.
    if (visibleBroadcasts.isEmpty()) {
        lazyListScope.item {
            Text(
                if (state.reachable == 0) tr("Nikogo w pobliżu. Nadamy, gdy ktoś się pojawi.") else tr("Cisza w okolicy."),
                color = colors.inkSecondary,
                style = Hop.t.body,
                modifier = Modifier.padding(Space.margin),
            )
        }
    }
    // Expanding a broadcast stores its eventId in selectedPost, the same holder the sponsored
    // cards write through onExpand. Media is resolved through mediaPlaintext on the state instance
    // passed to this call.
    items(visibleBroadcasts, key = { it.key }) { post ->
        BroadcastCard(
            post = post,
            mediaResolver = state::mediaPlaintext,
            onExpand = { selectedPost.value = post.eventId },
            onHashtag = { tag -> selectedHashtag.value = tag },
        )
    }
}
