package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState
import app.hop.android.i18n.tr
import app.hop.android.model.BroadcastItem
import app.hop.android.model.HopController
import app.hop.android.partner.PartnerUi
import app.hop.android.partner.SponsoredPostUi

// State readers and writers used by the Nearby screen, plus the handlers that hide a sponsored
// post or a partner's ads.

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? = state.value

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedItem(state: MutableState<BroadcastItem?>): BroadcastItem? = state.value

private fun readCardOpen(state: MutableState<CardOpen?>): CardOpen? = state.value

private fun readPrimaryPost(state: MutableState<SponsoredPostUi?>): SponsoredPostUi? =
    state.value

private fun readSecondaryPost(state: MutableState<SponsoredPostUi?>): SponsoredPostUi? =
    state.value

private fun readCaption(state: MutableState<String?>): String? = state.value

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTag(state: MutableState<String?>): String? = state.value

private fun readHidden(state: MutableState<Hidden?>): Hidden? = state.value

/**
 * With a null controller nothing is sent, yet the hidden state is still written, so the
 * confirmation shows either way. An untitled post is labelled by the first 60 characters of its
 * text, or all of it if shorter.
 */
private fun hidePost(controller: HopController?, hidden: MutableState<Hidden?>, post: SponsoredPostUi) {
    controller?.hideSponsored(post.postId, post.title ?: post.text.take(60))
    writeHidden(hidden, Hidden(post.postId, tr("Ukryto og\u0142oszenie")))
}

/**
 * The display name goes to the controller and fills the {0} slot of the translated message; the
 * hidden state is keyed by partnerId, not a post id.
 */
private fun hidePartner(controller: HopController?, hidden: MutableState<Hidden?>, partner: PartnerUi) {
    controller?.hidePartnerAds(partner.partnerId, partner.displayName)
    writeHidden(hidden, Hidden(partner.partnerId, tr("Ukryto og\u0142oszenia partnera {0}", partner.displayName)))
}
