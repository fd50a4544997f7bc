/*
 * Draws one sponsored post for a lazy-list index and turns each card callback into a write to a
 * MutableState owned by the caller: partner card, link, menu or the why view. Hiding is the only
 * action that goes through a helper, hidePost, with the controller and the hidden state. nowMs is
 * fixed when the instance is built, so time text stays at that moment until a new instance is
 * made.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.hop.android.model.HopController
import app.hop.android.partner.SponsoredPostUi
import app.hop.android.ui.theme.Hop

private class PostItemContent(
    private val items: List<SponsoredPostUi>,
    private val nowMs: Long,
    private val controller: HopController,
    private val cardState: MutableState<CardOpen?>,
    private val linkState: MutableState<String?>,
    private val menuState: MutableState<SponsoredPostUi?>,
    private val whyState: MutableState<SponsoredPostUi?>,
    private val hiddenState: MutableState<Hidden?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        SponsoredCard(
            post = ui, nowMs = nowMs, c = Hop.c,
            onPartner = { cardState.value = CardOpen(ui.partner, fromAd = true) },
            onLink = { linkState.value = it },
            onOpen = { menuState.value = ui },
            onWhy = { whyState.value = ui },
            onHide = { hidePost(controller, hiddenState, ui) }
        )
        // The 8 dp gap is part of each item, so it follows every card, including the last one.
        Spacer(Modifier.height(8.dp))
    }
}
