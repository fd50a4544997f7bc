package app.hop.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.hop.android.i18n.tr
import app.hop.android.model.BroadcastItem
import app.hop.android.model.HopController
import app.hop.android.partner.PartnerUi
import app.hop.android.partner.SponsoredPostUi
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space

private fun submitReport(
    selected: String,
    onSend: (String, Int, Boolean) -> Unit,
    onFlag: () -> Unit,
    reason: MutableState<Int>,
    wantFlag: MutableState<Boolean>,
    pending: MutableState<String?>,
) {
    // onFlag runs before onSend, and only when wantFlag is set. The send always passes true as its
    // third argument here.
    if (wantFlag.value) onFlag()
    onSend(selected, reason.value, true)
    // pending is cleared only after onSend returns.
    pending.value = null
}

private fun sendWithoutFlag(
    selected: String,
    onSend: (String, Int, Boolean) -> Unit,
    reason: MutableState<Int>,
    pending: MutableState<String?>,
) {
    // This is the same send as submitReport, but with false as the third argument, and onFlag is
    // never called.
    onSend(selected, reason.value, false)
    pending.value = null
}

private fun onAuthorClick(
    item: BroadcastItem,
    target: MutableState<BroadcastItem?>,
    onOpenConversation: (String) -> Unit,
) {
    // target is already null by the time onOpenConversation runs.
    target.value = null
    onOpenConversation(item.authorKey)
}

private fun onPartnerClick(
    ui: PartnerUi,
    target: MutableState<BroadcastItem?>,
    openCard: MutableState<CardOpen?>,
) {
    target.value = null
    openCard.value = CardOpen(ui, false)
}

/** Content of the sponsored-post menu: header, then the action rows. */
@Composable
private fun sponsoredPostActions(
    ui: SponsoredPostUi,
    c: HopColors,
    hidden: MutableState<Hidden>,
    controller: HopController,
    detailsTarget: MutableState<SponsoredPostUi?>,
    reportTarget: MutableState<SponsoredPostUi?>,
    reported: MutableState<String?>,
    context: Context,
) {
    Text(tr("Sponsorowane · przez internet"), color = c.inkSecondary, style = Hop.t.label)
    Text(ui.partner.displayName, color = c.inkPrimary, style = Hop.t.title)
    Spacer(Modifier.height(Space.s8))
    Hairline()
    ActionRow(
        G.INFO, tr("Dlaczego to widzę?"), c.inkPrimary,
    ) { reportTarget.value = null; detailsTarget.value = ui }
    ActionRow(
        G.CLOSE, tr("Ukryj to ogłoszenie"), c.inkPrimary,
    ) { reportTarget.value = null; hidePost(controller, hidden, ui) }
    ActionRow(
        G.CLOSE, tr("Ukryj ogłoszenia tego partnera"), c.inkPrimary,
    ) { reportTarget.value = null; hidePartner(controller, hidden, ui.partner) }
    ActionRow(
        G.WARNING, tr("Zgłoś ogłoszenie"), c.redText,
    ) {
        // Every action row clears reportTarget before doing its own work.
        reportTarget.value = null
        // The body lines are joined with "\n". The empty entry leaves a blank line before the
        // prompt.
        val body = listOf(
            tr("Identyfikator partnera: {0}", ui.partner.partnerId),
            tr("Nazwa: {0}", ui.partner.displayName),
            tr("Identyfikator ogłoszenia: {0}", ui.postId),
            "",
            tr("Opisz, co się stało (nie wklejaj haseł ani kodów):"),
        ).joinToString("\n")
        val sent = reportPartner(
            context, tr("Zgłoszenie ogłoszenia HOP {0}", ui.postId), body,
        )
        // reportPartner returned false: keep the post id in [reported].
        if (!sent) reported.value = ui.postId
    }
}

private fun closeCardAndOpen(
    key: String?,
    onOpen: (String) -> Unit,
    openCard: MutableState<CardOpen?>,
) {
    openCard.value = null
    // The card is closed even when key is null. onOpen runs only for a non-null key.
    if (key != null) onOpen(key)
}

private fun onHidePartnerClick(
    ui: PartnerUi,
    controller: HopController,
    hidden: MutableState<Hidden>,
) {
    hidePartner(controller, hidden, ui)
}
