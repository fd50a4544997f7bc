package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.BroadcastItem
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.SponsoredPostUi
import app.hop.android.ui.components.G
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.ImpersonationBlock
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.RootHeader
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import kotlinx.coroutines.delay

@Composable
internal fun NearbyScreen(
    state: HopUiState,
    warningSeen: Boolean,
    onWarningSeen: () -> Unit,
    onSend: (String, Int, Boolean) -> Unit,
    onWrite: (String) -> Unit,
    onSeen: () -> Unit,
    controller: HopController? = null,
    onReport: () -> Unit = {},
    content: (@Composable () -> Unit)? = null,
) {
    val c = Hop.c
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    // New broadcasts count as seen while this screen is shown.
    LaunchedEffect(state.newBroadcasts) { if (state.newBroadcasts) onSeen() }
    // Per-message TTL (minutes) written into every post.
    var nadajTtl by rememberSaveable { mutableStateOf(30) }
    // Text waiting for the public-post warning to be confirmed.
    var pendingWarning by remember { mutableStateOf<String?>(null) }
    // Text waiting for confirmation to go out without the partner badge.
    var pendingUnbadged by remember { mutableStateOf<String?>(null) }
    var warningDismissed by remember { mutableStateOf(false) }
    var openBroadcast by remember { mutableStateOf<BroadcastItem?>(null) }
    var cardOpen by remember { mutableStateOf<CardOpen?>(null) }
    var whyAdPost by remember { mutableStateOf<SponsoredPostUi?>(null) }
    var adSheetPost by remember { mutableStateOf<SponsoredPostUi?>(null) }
    var linkPending by remember { mutableStateOf<String?>(null) }
    var bytesInfoOpen by remember { mutableStateOf(false) }
    var reportFallback by remember { mutableStateOf<String?>(null) }
    var hidden by remember { mutableStateOf<Hidden?>(null) }
    val partnerAccount = state.partnerAccount
    val isPartner = partnerAccount != null
    // nowSec is in seconds; every time comparison below works in milliseconds, so 90 s becomes
    // 90_000 ms.
    val nowMs = 1000 * state.nowSec
    // Remaining bytes of a partner post per draft text; negative blocks sending.
    val bytesLeft = remember { mutableStateMapOf<String, Int>() }
    Column(Modifier.fillMaxSize().imePadding()) {
        RootHeader(tr("W pobliżu"))
        LazyColumn(Modifier.weight(1f)) {
            // The optional slot is always the first list item, above sponsored and public posts.
            content?.let { slot -> item { slot() } }
            items(state.sponsored) { post ->
                SponsoredCard(
                    post, nowMs, c,
                    onOpen = { adSheetPost = post },
                    onPartner = { cardOpen = CardOpen(post.partner, true) },
                    onLink = { linkPending = it },
                    onWhy = { whyAdPost = post },
                    onHide = { controller?.hideSponsored(post)?.let { hidden = it } },
                )
            }
            items(state.broadcasts) { item ->
                BroadcastCard(
                    item, nowMs, c,
                    onOpen = { openBroadcast = item },
                    onPartner = { partner -> cardOpen = CardOpen(partner, false) },
                    onLink = { linkPending = it },
                )
            }
        }
        hidden?.let { h ->
            // The undo bar disappears after 8 s unless another card was hidden meanwhile.
            LaunchedEffect(h) {
                delay(8000L)
                // Guards against clearing a newer hide whose own timer is still running.
                if (hidden == h) hidden = null
            }
            Row(
                Modifier.padding(horizontal = Space.margin, vertical = 4.dp)
                    .fillMaxWidth().clip(RoundedCornerShape(Radius.xs))
                    .background(c.surface2)
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    h.text, Modifier.weight(1f), color = c.inkPrimary,
                    overflow = TextOverflow.Ellipsis, maxLines = 2, style = Hop.t.bodyS,
                )
                TextAction(
                    tr("Cofnij"),
                    { controller?.undoHide(h); focus.clearFocus(); hidden = null },
                    c.blue, Hop.t.label,
                    Modifier.padding(end = 4.dp),
                )
            }
        }
        // Re-evaluated on every recomposition against nowMs, so a certificate that expires while
        // the screen is open flips the next send to the unbadged path.
        val accountValid = partnerAccount != null && partnerAccount.valid(nowMs)
        // Sending is blocked only for a partner with a valid account whose draft is over budget. A
        // missing count reads as 0 and allows sending. An invalid account sends unbadged, so the
        // byte limit is not applied.
        Composer(
            tr("Napisz do wszystkich w pobliżu…"),
            500,
            true,
            { enabled, send ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val ttlDescription = tr("Znika po: {0} min", nadajTtl)
                    // Each tap moves to the next TTL option and wraps: 15 → 30 → 60 → 15. A value
                    // not in the list gives indexOf -1, so (−1 + 1) % 3 = 0 and the next value is
                    // 15.
                    SecondaryButton(
                        "$nadajTtl min",
                        { nadajTtl = TTL_OPTIONS[(TTL_OPTIONS.indexOf(nadajTtl) + 1) % TTL_OPTIONS.size] },
                        Modifier.semantics { contentDescription = ttlDescription },
                        G.TIMER,
                    )
                    PrimaryButton(tr("Nadaj publicznie"), send, Modifier.weight(1f), enabled)
                }
            },
            if (isPartner) {
                { text ->
                    val left = controller?.partnerBytesLeft(state, text, accountValid) ?: 0
                    // Written while the byte counter composes and read by the send-enabled check
                    // below. Keying by text means a count left from an earlier draft never blocks
                    // the current one.
                    bytesLeft[text] = left
                    TextAction("$left B", { bytesInfoOpen = true }, Hop.c.inkSecondary, Hop.t.label, Modifier)
                }
            } else null,
            { text ->
                !(isPartner && accountValid && (bytesLeft[text] ?: 0) < 0)
            },
            { text ->
                when {
                    // The invalid-certificate check comes before the warning check, so that case
                    // shows only the unbadged confirmation and then sends with the badge off.
                    isPartner && !accountValid -> pendingUnbadged = text
                    !warningSeen -> pendingWarning = text
                    else -> onSend(text, nadajTtl, isPartner && accountValid)
                }
            },
        )
    }
    pendingWarning?.let { text ->
        HopSheet({ pendingWarning = null }) {
            Text(tr("Wiadomość publiczna"), color = c.inkPrimary, style = Hop.t.title)
            Spacer(Modifier.height(Space.s8))
            Text(tr("Zobaczy ją każdy w pobliżu."), color = c.inkSecondary, style = Hop.t.body)
            Spacer(Modifier.height(Space.s8))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(warningDismissed, { warningDismissed = it })
                Text(tr("Nie pokazuj więcej"), color = c.inkSecondary, style = Hop.t.body)
            }
            Spacer(Modifier.height(Space.s16))
            PrimaryButton(
                tr("Nadaj publicznie"),
                {
                    // "Don't show again" is stored only when the post is actually sent; closing
                    // the sheet keeps the warning for next time.
                    if (warningDismissed) onWarningSeen()
                    // Reaching this sheet means a partner's account was valid (an invalid one goes
                    // to the unbadged sheet), so isPartner here matches isPartner && accountValid.
                    onSend(text, nadajTtl, isPartner)
                    pendingWarning = null
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
    pendingUnbadged?.let { text ->
        HopSheet({ pendingUnbadged = null }) {
            Text(tr("Nadać bez znaczka?"), color = c.inkPrimary, style = Hop.t.title)
            Spacer(Modifier.height(Space.s8))
            Text(
                tr("Certyfikat jest nieważny, więc ogłoszenie wyjdzie jak od zwykłego użytkownika — bez znaczka partnera."),
                color = c.inkSecondary, style = Hop.t.body,
            )
            Spacer(Modifier.height(Space.s16))
            CancelFirstButtons(
                tr("Nadaj bez znaczka"),
                { onSend(text, nadajTtl, false); pendingUnbadged = null },
                { pendingUnbadged = null },
            )
        }
    }
    if (bytesInfoOpen) {
        HopSheet({ bytesInfoOpen = false }) {
            Text(tr("Dlaczego bajty?"), color = c.inkPrimary, style = Hop.t.title)
            Spacer(Modifier.height(Space.s8))
            Text(
                tr("Ogłoszenie partnera niesie certyfikat Nordvale, a całość musi zmieścić się w 2 KB, żeby odebrały je też starsze wersje HOP. Polskie litery zajmują 2 B, emoji do 4 B."),
                color = c.inkSecondary, style = Hop.t.body,
            )
            Spacer(Modifier.height(Space.s16))
            PrimaryButton(tr("Zamknij"), { bytesInfoOpen = false }, Modifier.fillMaxWidth())
        }
    }
    openBroadcast?.let { item ->
        HopSheet({ openBroadcast = null }) {
            Text(item.from, color = c.inkPrimary, style = Hop.t.title)
            if (item.author.partner != null) {
                Spacer(Modifier.height(6.dp))
                PartnerChip(tr("Partner · w pobliżu"))
            }
            if (item.author.notPartner) {
                Spacer(Modifier.height(Space.s12))
                ImpersonationBlock(item.author.resemblesPartner, item.author.mimicry)
            }
            Spacer(Modifier.height(Space.s16))
            // Private writing depends on the author's contact being present with canWrite;
            // otherwise an explanation replaces the button.
            val contact = state.contact(item.authorKey)
            if (contact != null && contact.canWrite) {
                PrimaryButton(
                    tr("Napisz prywatnie do autora"),
                    { openBroadcast = null; onWrite(item.authorKey) },
                    Modifier.fillMaxWidth(),
                    true,
                    G.LOCK,
                )
            } else {
                Text(
                    tr("Napiszesz prywatnie, gdy ta osoba będzie w zasięgu albo zeskanujecie kody."),
                    color = c.inkSecondary, style = Hop.t.body,
                )
            }
            item.author.partner?.let { partner ->
                Spacer(Modifier.height(Space.s8))
                SecondaryButton(
                    tr("Wizytówka partnera"),
                    { openBroadcast = null; cardOpen = CardOpen(partner, false) },
                    Modifier.fillMaxWidth(),
                    G.PARTNER,
                )
            }
        }
    }
    adSheetPost?.let { post ->
        HopSheet({ adSheetPost = null }) {
            Text(post.partner.displayName, color = c.inkPrimary, style = Hop.t.title)
            Spacer(Modifier.height(Space.s16))
            SecondaryButton(
                tr("Dlaczego to widzę?"),
                { adSheetPost = null; whyAdPost = post },
                Modifier.fillMaxWidth(),
                G.PARTNER,
            )
            Spacer(Modifier.height(Space.s8))
            SecondaryButton(
                tr("Ukryj"),
                { adSheetPost = null; controller?.hideSponsored(post)?.let { hidden = it } },
                Modifier.fillMaxWidth(),
                G.PARTNER,
            )
            Spacer(Modifier.height(Space.s8))
            SecondaryButton(
                tr("Zgłoś"),
                {
                    // The sheet closes before reporting so a fallback sheet does not stack on top
                    // of it.
                    adSheetPost = null
                    // A returned address means no mail app could take the report.
                    controller?.reportSponsored(context, post)?.let { reportFallback = it }
                },
                Modifier.fillMaxWidth(),
                G.PARTNER,
            )
        }
    }
    whyAdPost?.let { post ->
        WhyAdSheet(post, { whyAdPost = null }, onReport)
    }
    linkPending?.let { url ->
        LinkConfirmSheet(url, { linkPending = null })
    }
    reportFallback?.let { address ->
        ReportFallbackSheet(address, { reportFallback = null })
    }
    cardOpen?.let { open ->
        // Look the partner up again so the card shows its current data.
        val partner = if (open.fromAd) {
            state.sponsored.firstOrNull { it.partner.partnerId == open.partner.partnerId }?.partner
        } else {
            open.partner.nodeKey?.let { state.contact(it)?.partner }
                ?: state.broadcasts.firstOrNull {
                    it.author.partner?.partnerId == open.partner.partnerId
                }?.author?.partner
        }
        // When the partner no longer appears in state, the card closes instead of showing stale
        // data.
        if (partner == null) {
            cardOpen = null
        } else {
            // A write action is offered only when the partner has a node key and that contact can
            // be written to. The contact is looked up again only for the saved name and
            // verification time.
            val writeKey = partner.nodeKey?.takeIf { state.contact(it)?.canWrite == true }
            val contact = partner.nodeKey?.let { state.contact(it) }
            PartnerCardSheet(
                partner,
                nowMs,
                open.fromAd,
                state.partnerChoices.blocked.containsKey(partner.partnerId),
                writeKey != null,
                contact?.partnerSavedName,
                contact?.verifiedAtMs,
                { cardOpen = null },
                { writeKey?.let { cardOpen = null; onWrite(it) } },
                { blocked -> controller?.setPartnerBlocked(partner.partnerId, partner.displayName, blocked) },
                { controller?.hidePartner(partner)?.let { hidden = it } },
            )
        }
    }
}

private const val TILE_LINES = 3

private val TTL_OPTIONS: List<Int> = listOf(15, 30, 60)
