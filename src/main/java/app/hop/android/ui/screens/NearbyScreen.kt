/*
 * Shows the nearby feed: sponsored partner posts and public broadcasts in one scrolling list, an
 * undo bar after a hide, and a composer that publishes to everyone in range. Text from Composer is
 * checked by a send guard that reads per-text byte counts, which PartnerComposerFooter measures
 * and stores in a shared map. The send handler then routes the text through the unbadged sheet or
 * the public-warning sheet, or hands it straight to onSend. Each sheet is driven by a nullable
 * state value that is set to open it and cleared to close it. Helper functions write some of that
 * state through MutableState objects, and BroadcastRow and ByteLimitMeter draw the per-item rows,
 * meters and spoken descriptions.
 */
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
import androidx.compose.runtime.MutableState
import app.hop.android.partner.PartnerUi
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.theme.HopColors
import android.content.Context
import app.hop.android.ui.components.Hairline
import androidx.compose.runtime.produceState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.LocalView
import app.hop.android.ui.components.IconTap
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onLongClick
import app.hop.android.ui.components.ImpersonationInline
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import app.hop.android.ui.components.PartnerAvatar

/**
 * controller may be null; every hide, unhide, block and byte-count call on it then does nothing,
 * through safe calls. onSend receives the text, the lifetime in minutes and whether the post
 * carries the partner badge.
 */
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
    // The focus manager is captured here so the undo action can drop keyboard focus after
    // restoring an ad.
    val focus = LocalFocusManager.current
    // New broadcasts count as seen while this screen is shown.
    LaunchedEffect(state.newBroadcasts) { if (state.newBroadcasts) onSeen() }
    // Per-message TTL (minutes) written into every post.
    var nadajTtl by rememberSaveable { mutableStateOf(30) }
    // Text waiting for the public-post warning to be confirmed.
    var pendingWarning by remember { mutableStateOf<String?>(null) }
    // Text waiting for confirmation to go out without the partner badge.
    var pendingUnbadged by remember { mutableStateOf<String?>(null) }
    // The state of the don't-show-again checkbox in the warning sheet. It takes effect only when
    // the user confirms, through onWarningSeen. It uses remember rather than rememberSaveable, so
    // it resets when this screen leaves composition.
    var warningDismissed by remember { mutableStateOf(false) }
    // Each nullable value from here on drives one sheet below: a non-null value shows the sheet,
    // and setting it back to null closes it.
    var openBroadcast by remember { mutableStateOf<BroadcastItem?>(null) }
    var cardOpen by remember { mutableStateOf<CardOpen?>(null) }
    var whyAdPost by remember { mutableStateOf<SponsoredPostUi?>(null) }
    var adSheetPost by remember { mutableStateOf<SponsoredPostUi?>(null) }
    var linkPending by remember { mutableStateOf<String?>(null) }
    var bytesInfoOpen by remember { mutableStateOf(false) }
    var reportFallback by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object, not only as a delegate, because hidePost, hidePartner and
    // unhideAndDismiss write to it directly from outside this function.
    val hiddenState = remember { mutableStateOf<Hidden?>(null) }
    var hidden by hiddenState
    val partnerAccount = state.partnerAccount
    val isPartner = partnerAccount != null
    // Converts the state's seconds to milliseconds, the unit used for the certificate validity
    // check and for sponsored-post end times.
    val nowMs = 1000 * state.nowSec
    // Remaining bytes of a partner post per draft text; negative blocks sending.
    val bytesLeft = remember { mutableStateMapOf<String, Int>() }
    // imePadding lifts the composer above the soft keyboard, and the list takes the remaining
    // height through weight.
    Column(Modifier.fillMaxSize().imePadding()) {
        RootHeader(tr("W pobliżu"))
        LazyColumn(Modifier.weight(1f)) {
            // The optional content slot is the first list item, ahead of the sponsored posts,
            // which in turn come before the broadcasts.
            content?.let { slot -> item { slot() } }
            items(state.sponsored) { post ->
                SponsoredCard(
                    post, nowMs, c,
                    onOpen = { adSheetPost = post },
                    onPartner = { cardOpen = CardOpen(post.partner, true) },
                    onLink = { linkPending = it },
                    onWhy = { whyAdPost = post },
                    onHide = { hidePost(controller, hiddenState, post) },
                )
            }
            // Tap and long press open the same author sheet. BroadcastRow also exposes the long
            // press as an accessibility action.
            items(state.broadcasts) { item ->
                BroadcastRow(
                    item, state.nowSec,
                    onClick = { openBroadcast = item },
                    onLongClick = { openBroadcast = item },
                )
            }
        }
        // Only the latest hide is shown, because a new hide replaces the value. The timer is keyed
        // by that value, and Hidden is a data class, so hiding the same post again gives an equal
        // key and the running timer continues.
        hidden?.let { h ->
            // The undo bar disappears after 8 s unless another card was hidden meanwhile.
            LaunchedEffect(h) {
                delay(8000L)
                if (hidden == h) hidden = null
            }
            // The polite live region makes screen readers announce the bar when it appears,
            // without cutting off speech in progress.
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
                    { unhideAndDismiss(controller, h, focus, hiddenState) },
                    c.blue, Hop.t.label,
                    Modifier.padding(end = 4.dp),
                )
            }
        }
        // Recomputed on every composition from the current time, so an expired certificate changes
        // the footer and the send route without any extra event.
        val accountValid = partnerAccount != null && partnerAccount.valid(nowMs)
        // Arguments are the placeholder, a 500-character cap and multiline mode, then the button
        // row, the partner-only footer, the send guard and the send handler. The guard treats a
        // text with no stored count as 0, which allows sending. A stored -12 for the current text
        // keeps Send disabled until the text changes.
        Composer(
            tr("Napisz do wszystkich w pobliżu…"),
            500,
            true,
            { enabled, send ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button shows only a short minutes label, so screen readers get this
                    // fuller sentence as its description.
                    val ttlDescription = tr("Znika po: {0} min", nadajTtl)
                    // Each tap moves to the next lifetime in TTL_OPTIONS and wraps around. For 30,
                    // indexOf gives 1, and (1 + 1) % 3 = 2 gives 60. For 60, the index wraps to 0
                    // and gives 15. A value missing from the list gives indexOf -1 and becomes 15.
                    SecondaryButton(
                        "$nadajTtl min",
                        { nadajTtl = TTL_OPTIONS[(TTL_OPTIONS.indexOf(nadajTtl) + 1) % TTL_OPTIONS.size] },
                        Modifier.semantics { contentDescription = ttlDescription },
                        G.TIMER,
                    )
                    // send is the Composer's guarded action, and enabled reflects its non-empty
                    // and byte checks.
                    PrimaryButton(tr("Nadaj publicznie"), send, Modifier.weight(1f), enabled)
                }
            },
            if (isPartner) {
                { text ->
                    // Writes the count left for this text while the byte counter composes; it is
                    // read by the send-enabled check below. Keying by text means a count left from
                    // an earlier draft never blocks the current one.
                    PartnerComposerFooter(state, controller, text, accountValid, bytesLeft) { bytesInfoOpen = true }
                }
            } else null,
            { text ->
                !(isPartner && accountValid && (bytesLeft[text] ?: 0) < 0)
            },
            { text ->
                when {
                    // An invalid certificate is checked first. The unbadged sheet's confirm sends
                    // directly, so such a post never passes through the public-warning sheet.
                    isPartner && !accountValid -> pendingUnbadged = text
                    // Only users who have not yet dismissed the warning stop here. Everyone else
                    // publishes at once with the current lifetime, and the badge is set only for a
                    // valid partner account.
                    !warningSeen -> pendingWarning = text
                    else -> onSend(text, nadajTtl, isPartner && accountValid)
                }
            },
        )
    }
    // Opened by the send route while the warning is unseen. The lambda given to HopSheet only
    // clears the pending text, so nothing is sent along that path.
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
                    // The checkbox choice is stored only here, on confirm. Leaving the sheet any
                    // other way keeps the warning for the next post.
                    if (warningDismissed) onWarningSeen()
                    // The certificate may have expired while this sheet was open, so it is checked
                    // again here; an invalid one goes on to the unbadged sheet.
                    if (partnerAccount != null && !partnerAccount.valid(nowMs)) {
                        pendingUnbadged = text
                    } else {
                        // Reaching this branch means the account is absent or valid, so isPartner
                        // alone decides the badge.
                        onSend(text, nadajTtl, isPartner)
                    }
                    // Clearing the text closes this sheet after the send or the hand-off. When the
                    // hand-off happens, the unbadged sheet opens in its place.
                    pendingWarning = null
                },
                Modifier.fillMaxWidth(),
            )
        }
    }
    // Asks before a partner post goes out without its badge. Confirming sends with badge false and
    // the current lifetime; cancelling drops the text.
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
    // Explains the byte budget; it is opened by the info action in the composer footer's meter.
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
    // The author sheet for a tapped broadcast shows the name, a partner chip for partner authors
    // and an impersonation block for authors flagged notPartner. It then offers a private message
    // or explains when one becomes possible.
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
            val contact = state.contact(item.authorKey)
            // A private message is offered only when the author is a known contact with canWrite.
            // The sheet closes before onWrite receives the author key.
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
            // Switching to the partner card closes this sheet first, so only one of the two is
            // visible. fromAd is false because the card came from a broadcast.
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
    // The menu for a tapped sponsored card. Every action clears adSheetPost first, so the menu is
    // gone before the next sheet or the hide bar appears.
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
                { adSheetPost = null; hidePost(controller, hiddenState, post) },
                Modifier.fillMaxWidth(),
                G.PARTNER,
            )
            Spacer(Modifier.height(Space.s8))
            SecondaryButton(
                tr("Zgłoś"),
                {
                    adSheetPost = null
                    // A returned address means no mail app could take the report.
                    reportSponsored(context, post)?.let { reportFallback = it }
                },
                Modifier.fillMaxWidth(),
                G.PARTNER,
            )
        }
    }
    // onReport is passed unchanged to the why-this-ad sheet.
    whyAdPost?.let { post ->
        WhyAdSheet(post, { whyAdPost = null }, onReport)
    }
    // Links are not opened from the card; the URL waits here for the confirmation sheet.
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
        // The partner is no longer in the state, for example because its post ended or its
        // broadcast expired, so clearing cardOpen closes the card.
        if (partner == null) {
            cardOpen = null
        } else {
            // writeKey is set only when that contact can be written to. Its presence enables the
            // write action, which closes the card before calling onWrite.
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
                { hidePartner(controller, hiddenState, partner) },
            )
        }
    }
}

/**
 * Sponsored post text on the card is cut to this many lines with an ellipsis.
 */
private const val TILE_LINES = 3

/**
 * Lifetimes in minutes, in the order the lifetime button cycles through them. Index 1, which is
 * 30, matches the screen's starting value.
 */
private val TTL_OPTIONS: List<Int> = listOf(15, 30, 60)

/** A partner card to show; [fromAd] when it was opened from a sponsored post. */
internal data class CardOpen(val partner: PartnerUi, val fromAd: Boolean)

/** The last hidden post or partner: [id] for undo, [text] for the undo bar. */
internal data class Hidden(val id: String, val text: String)

/**
 * The single write point for the undo state, shared by both hide helpers.
 */
private fun writeHidden(state: MutableState<Hidden?>, value: Hidden?) {
    state.value = value
}

// Confirms the public-post warning: stores "don't show again", closes the sheet and publishes as
// the consent-free path of submitComposerText does, with the default lifetime.
private fun onConfirmSend(
    onDone: () -> Unit,
    onPublish: (String, Int, Boolean) -> Unit,
    text: String,
    dontShowAgain: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    pendingConsentText: MutableState<String?>,
) {
    // The steps run in this order: store the choice, close the sheet, drop the pending text, then
    // publish. The badge flag here is always true, while the screen's own confirm passes
    // isPartner.
    if (dontShowAgain.value) onDone()
    sheetOpen.value = false
    pendingConsentText.value = null
    onPublish(text, TTL_OPTIONS[1], true)
}

/** One tappable row of the sponsored-post menu. */
@Composable
private fun ActionRow(g: G, label: String, color: Color, onClick: () -> Unit) {
    // heightIn(48.dp) keeps each row at least a standard touch target tall, and Role.Button lets
    // accessibility services announce it as a button.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(g, color, size = 20.dp)
        Spacer(Modifier.width(14.dp))
        Text(label, color = color, style = Hop.t.body)
    }
}

/**
 * Field for a public post: at most [maxLength] characters, [multiline] or one line, [footer] under
 * it; [actions] get whether the text can be sent and the send action, which hands the trimmed text
 * to [onSend] and clears the field.
 */
@Composable
private fun Composer(
    placeholder: String,
    maxLength: Int,
    multiline: Boolean,
    actions: @Composable (Boolean, () -> Unit) -> Unit,
    footer: (@Composable (String) -> Unit)?,
    canSend: (String) -> Boolean,
    onSend: (String) -> Unit,
) {
    val c = Hop.c
    // Saved across configuration changes, so a half-written post survives rotation.
    var text by rememberSaveable { mutableStateOf("") }
    // The guard, the footer and the send all use the trimmed text. The byte counts the footer
    // stores under a text therefore match the key the screen's send guard looks up.
    val trimmed = text.trim()
    val enabled = trimmed.isNotEmpty() && canSend(trimmed)
    Column(Modifier.fillMaxWidth().background(c.surface1).padding(horizontal = Space.margin, vertical = Space.s8)) {
        Box(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(Radius.m))
                .background(c.bgBase).border(c.hairline, c.lineHair, RoundedCornerShape(Radius.m))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is a separate Text drawn under the field in the same Box, shown only
            // while the field is empty.
            if (text.isEmpty()) Text(placeholder, style = Hop.t.body, color = c.inkTertiary)
            BasicTextField(
                value = text,
                onValueChange = { if (it.length <= maxLength) text = it },
                textStyle = Hop.t.body.copy(color = c.inkPrimary),
                cursorBrush = SolidColor(c.cyan),
                singleLine = !multiline,
                maxLines = if (multiline) 5 else 1,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
            )
        }
        // The footer is recomposed with each change of the trimmed text, which is what drives the
        // per-text byte measurement.
        footer?.invoke(trimmed)
        Spacer(Modifier.height(Space.s8))
        // The send action checks enabled again, so calling it while disabled does nothing. After
        // onSend, the field is emptied.
        actions(enabled) { if (enabled) { onSend(trimmed); text = "" } }
    }
}

/** A sponsored post: partner, title, text and link, with why/hide; tapping the card opens its menu. */
@Composable
internal fun SponsoredCard(
    post: SponsoredPostUi,
    nowMs: Long,
    c: HopColors,
    onOpen: () -> Unit,
    onPartner: () -> Unit,
    onLink: (String) -> Unit,
    onWhy: () -> Unit,
    onHide: () -> Unit,
) {
    // The whole card opens the menu. The partner row and the hide icon inside it have their own
    // click handlers, so taps on them open the partner card or hide the post instead.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Space.margin, vertical = 6.dp)
            .clip(RoundedCornerShape(Radius.m)).background(c.surface1)
            .border(c.hairline, c.lineHair, RoundedCornerShape(Radius.m))
            .clickable(onClick = onOpen).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f).clickable(onClick = onPartner), verticalAlignment = Alignment.CenterVertically) {
                PartnerAvatar(post.partner.displayName, post.partner.logoHash, 28.dp)
                Spacer(Modifier.width(8.dp))
                Text(post.partner.displayName, style = Hop.t.bodyStrong, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconTap(G.CLOSE, tr("Ukryj"), onHide, tint = c.inkTertiary)
        }
        Text(tr("Sponsorowane · przez internet"), style = Hop.t.labelS, color = c.inkSecondary)
        // The title is optional, and without one there is no spacer above the text either.
        post.title?.let { Spacer(Modifier.height(6.dp)); Text(it, style = Hop.t.titleS, color = c.inkPrimary) }
        Spacer(Modifier.height(4.dp))
        Text(post.text, style = Hop.t.body, color = c.inkPrimary, maxLines = TILE_LINES, overflow = TextOverflow.Ellipsis)
        post.link?.let { link -> TextAction(link, { onLink(link) }, c.blue, Hop.t.label) }
        // The time label uses integer division: 150 000 ms left gives 150000 / 60000 = 2 minutes.
        // A post past its end shows 0.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextAction(tr("Dlaczego to widzę?"), onWhy, c.inkSecondary, Hop.t.labelS, Modifier.weight(1f))
            // Minutes left until the post ends, never negative.
            Text(tr("znika za {0} min", ((post.endsAtMs - nowMs) / 60_000).coerceAtLeast(0)), style = Hop.t.labelS, color = c.inkTertiary)
        }
    }
}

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
 * Hides one sponsored post through the controller, labelled by its title or, without one, by the
 * first 60 characters of its text. It then sets the undo entry keyed by the post id, even when
 * controller is null.
 */
internal fun hidePost(controller: HopController?, hidden: MutableState<Hidden?>, post: SponsoredPostUi) {
    controller?.hideSponsored(post.postId, post.title ?: post.text.take(60))
    writeHidden(hidden, Hidden(post.postId, tr("Ukryto og\u0142oszenie")))
}

/**
 * Hides all ads of one partner. The undo entry uses partnerId, which unhideAndDismiss later passes
 * to unhideAd.
 */
private fun hidePartner(controller: HopController?, hidden: MutableState<Hidden?>, partner: PartnerUi) {
    controller?.hidePartnerAds(partner.partnerId, partner.displayName)
    writeHidden(hidden, Hidden(partner.partnerId, tr("Ukryto og\u0142oszenia partnera {0}", partner.displayName)))
}

// Restores a hidden ad, closes the hide prompt and drops keyboard focus.
private fun unhideAndDismiss(
    controller: HopController?,
    hidden: Hidden,
    focusManager: FocusManager,
    hiddenTarget: MutableState<Hidden?>,
) {
    controller?.unhideAd(hidden.id)
    // Clearing the state removes the undo bar at once, ahead of its 8 s timer.
    hiddenTarget.value = null
    focusManager.clearFocus()
}

// Composer footer for the given text; the footer's open action sets the picker state.
@Composable
private fun NearbyComposerFooter(
    state: HopUiState,
    controller: HopController?,
    partner: Boolean,
    keyedCounts: SnapshotStateMap<String, Int>,
    bytesInfoOpen: MutableState<Boolean>,
    text: String,
) {
    // Adapts MutableState-based callers to PartnerComposerFooter. partner becomes partnerActive,
    // and the info action sets bytesInfoOpen.
    PartnerComposerFooter(state, controller, text, partner, keyedCounts, { bytesInfoOpen.value = true })
}

// Routes submitted text: into the draft, straight to publishing, or to the consent prompt.
private fun submitComposerText(
    deferToDraft: Boolean,
    draftLocked: Boolean,
    skipConsent: Boolean,
    onPublish: (String, Int, Boolean) -> Unit,
    draftText: MutableState<String?>,
    selectedOption: MutableState<Int>,
    pendingConsentText: MutableState<String?>,
    text: String,
) {
    // A draft takes priority unless it is locked. When locked, the text falls through to the same
    // consent check as any other text.
    if (deferToDraft && !draftLocked) {
        draftText.value = text
    } else if (skipConsent) {
        // Skipping consent publishes with selectedOption's value as the lifetime and the badge
        // flag set.
        onPublish(text, selectedOption.value, true)
    } else {
        pendingConsentText.value = text
    }
}

// Warns that a nearby ad is public before it is broadcast.
@Composable
private fun PublicBroadcastConsent(
    colors: HopColors,
    partner: Boolean,
    dontShowAgain: MutableState<Boolean>,
    onDone: () -> Unit,
    onPublish: (String, Int, Boolean) -> Unit,
    text: String,
    sheetOpen: MutableState<Boolean>,
    pendingConsentText: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Glyph(G.LOCK_OPEN, colors.amber)
        Spacer(Modifier.width(10.dp))
        Text(tr("To nie jest prywatna wiadomość"), color = colors.inkPrimary, style = Hop.t.title)
    }
    Spacer(Modifier.height(Space.s12))
    Text(
        tr("Każdy w pobliżu zobaczy treść i Twoją nazwę. Ogłoszenie jest podpisane, ale nie jest szyfrowane."),
        color = colors.inkSecondary,
        style = Hop.t.body,
    )
    // The badge sentence appears only for partner senders.
    if (partner) {
        Spacer(Modifier.height(6.dp))
        Text(
            tr("Ogłoszenie będzie miało znaczek partnera i nazwę z certyfikatu."),
            color = colors.partner,
            style = Hop.t.body,
        )
    }
    Spacer(Modifier.height(Space.s16))
    Row(verticalAlignment = Alignment.CenterVertically) {
        HopToggle(dontShowAgain.value, { dontShowAgain.value = it }, tr("Nie pokazuj ponownie"))
        Text(tr("Nie pokazuj ponownie"), color = colors.inkPrimary, style = Hop.t.body)
    }
    Spacer(Modifier.height(Space.s16))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cancel only clears the pending text and leaves sheetOpen as it is. Confirm goes through
        // onConfirmSend, which also sets sheetOpen to false.
        SecondaryButton(
            tr("Anuluj"),
            { pendingConsentText.value = null },
            Modifier.weight(1f),
        )
        PrimaryButton(
            tr("Rozumiem, nadaj"),
            { onConfirmSend(onDone, onPublish, text, dontShowAgain, sheetOpen, pendingConsentText) },
            Modifier.weight(1f),
        )
    }
}

/**
 * Calls onFlag first when wantFlag is set. It then passes selected to onSend with reason's value
 * as the Int and true as the Boolean, and clears pending.
 */
private fun submitReport(
    selected: String,
    onSend: (String, Int, Boolean) -> Unit,
    onFlag: () -> Unit,
    reason: MutableState<Int>,
    wantFlag: MutableState<Boolean>,
    pending: MutableState<String?>,
) {
    if (wantFlag.value) onFlag()
    onSend(selected, reason.value, true)
    pending.value = null
}

/**
 * Works like submitReport but never calls onFlag and passes false as the Boolean.
 */
private fun sendWithoutFlag(
    selected: String,
    onSend: (String, Int, Boolean) -> Unit,
    reason: MutableState<Int>,
    pending: MutableState<String?>,
) {
    onSend(selected, reason.value, false)
    pending.value = null
}

private fun onAuthorClick(
    item: BroadcastItem,
    target: MutableState<BroadcastItem?>,
    onOpenConversation: (String) -> Unit,
) {
    // The target is cleared before the conversation callback runs, so the sheet is closed when the
    // conversation opens.
    target.value = null
    onOpenConversation(item.authorKey)
}

private fun onPartnerClick(
    ui: PartnerUi,
    target: MutableState<BroadcastItem?>,
    openCard: MutableState<CardOpen?>,
) {
    // Swaps the broadcast sheet for the partner card. fromAd is false because the card came from a
    // broadcast.
    target.value = null
    openCard.value = CardOpen(ui, false)
}

/** Content of the sponsored-post menu: header, then the action rows. */
@Composable
private fun sponsoredPostActions(
    ui: SponsoredPostUi,
    c: HopColors,
    hidden: MutableState<Hidden?>,
    controller: HopController,
    detailsTarget: MutableState<SponsoredPostUi?>,
    reportTarget: MutableState<SponsoredPostUi?>,
    reported: MutableState<String?>,
    context: Context,
) {
    // Every row first clears reportTarget. It then opens the details sheet, hides the post, hides
    // the partner's ads, or starts a mail report whose returned value lands in reported.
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
        reportTarget.value = null
        reportSponsored(context, ui)?.let { reported.value = it }
    }
}

/** Opens a mail report about a sponsored post; returns the post id when no mail app took it. */
private fun reportSponsored(context: Context, ui: SponsoredPostUi): String? {
    // The lines are joined with newlines, and the empty entry leaves a blank line before the
    // prompt that asks the user to describe what happened.
    val body = listOf(
        tr("Identyfikator partnera: {0}", ui.partner.partnerId),
        tr("Nazwa: {0}", ui.partner.displayName),
        tr("Identyfikator ogłoszenia: {0}", ui.postId),
        "",
        tr("Opisz, co się stało (nie wklejaj haseł ani kodów):"),
    ).joinToString("\n")
    // reportPartner gets the context, a subject containing the post id, and the body. Its Boolean
    // result decides the return value below.
    val sent = reportPartner(
        context, tr("Zgłoszenie ogłoszenia HOP {0}", ui.postId), body,
    )
    // reportPartner returned false: keep the post id for the fallback sheet.
    return if (!sent) ui.postId else null
}

private fun closeCardAndOpen(
    key: String?,
    onOpen: (String) -> Unit,
    openCard: MutableState<CardOpen?>,
) {
    // The card closes even when key is null; onOpen runs only when there is a key.
    openCard.value = null
    if (key != null) onOpen(key)
}

private fun onHidePartnerClick(
    ui: PartnerUi,
    controller: HopController,
    hidden: MutableState<Hidden?>,
) {
    hidePartner(controller, hidden, ui)
}

/**
 * Footer under the composer, given the trimmed text. Without an active partner account or a
 * selfPartner, it shows only the unbadged warning. Otherwise it shows the sending identity and,
 * for non-empty text, a meter fed by two produceState values. One is the bytes left for this text,
 * also stored in bytesLeftByText for the screen's send guard. The other is the bytes left for
 * empty text, used as the limit.
 */
@Composable
private fun PartnerComposerFooter(
    state: HopUiState,
    ctrl: HopController?,
    text: String,
    partnerActive: Boolean,
    bytesLeftByText: MutableMap<String, Int>,
    onBytesInfo: () -> Unit,
) {
    val palette = Hop.c
    val self = state.selfPartner
    if (!partnerActive || self == null) {
        // No usable partner identity: warn that the broadcast goes out as a regular user.
        Row(
            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Glyph(G.WARNING, palette.amber, size = 14.dp)
            Spacer(Modifier.width(6.dp))
            Text(
                tr("Certyfikat jest nieważny, więc ogłoszenie wyjdzie jak od zwykłego użytkownika — bez znaczka partnera."),
                style = Hop.t.labelS,
                color = palette.amber,
            )
        }
        return
    }
    // Per-text live budget: re-measured whenever the typed text changes,
    // starting from the value memoized for that text.
    val currentText = text
    // produceState restarts whenever currentText changes and starts from the count stored for that
    // text. Returning to an earlier text therefore shows its count at once while it is measured
    // again.
    val leftFlow = produceState<Int?>(bytesLeftByText[currentText], currentText) {
        val fetched = ctrl?.broadcastBytesLeft(text, true)
        // A null budget isn't memoized; bound the memo so it can't grow without limit.
        if (fetched != null) {
            // The map is emptied once it holds more than 64 entries, before the new entry goes in,
            // so it never holds more than 65.
            if (bytesLeftByText.size > 64) bytesLeftByText.clear()
            bytesLeftByText[currentText] = fetched
        }
        // A null result also clears the shown count, and ByteLimitMeter then draws nothing.
        value = fetched
    }
    // Measured once, with no key: the bytes left for an empty post serve as the full budget.
    val baseFlow = produceState<Int?>(null) {
        value = ctrl?.broadcastBytesLeft("", true)
    }
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr("Nadajesz jako:"), style = Hop.t.labelS, color = palette.inkSecondary)
        Spacer(Modifier.width(6.dp))
        Text(
            self.displayName,
            style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
            color = palette.inkPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(6.dp))
        PartnerChip(tr("Partner · w pobliżu"))
    }
    // The meter appears only once something is typed, but both measurements above run either way.
    if (text.isNotEmpty()) {
        ByteLimitMeter(
            bytesLeft = leftFlow.value,
            limit = baseFlow.value,
            onWhy = onBytesInfo,
        )
    }
}

// MARK: — the byte-budget meter (shown only when a byte count is known)

@Composable
fun ByteLimitMeter(bytesLeft: Int?, limit: Int?, onWhy: () -> Unit) {
    val c = Hop.c
    // Used to announce band changes to accessibility services.
    val view = LocalView.current
    // Nothing is drawn until a byte count is known.
    if (bytesLeft == null) return
    // Without a limit, the current count stands in, and coerceAtLeast(1) keeps the divisions below
    // away from zero. bytesLeft -20 with no limit gives limit 1.
    val limit = (limit ?: bytesLeft).coerceAtLeast(1)
    val overLimit = bytesLeft < 0
    // Uses integer division: with limit 1800, near means fewer than 180 bytes left. With limit 9,
    // limit / 10 is 0, so near never holds.
    val near = !overLimit && bytesLeft < limit / 10
    val emphasis = when {
        overLimit -> c.redText
        near -> c.amber
        else -> c.inkTertiary
    }
    // The share of the budget used: 450 left of 1800 gives 1 - 0.25 = 0.75. Over the limit, the
    // bar is full.
    val fraction = if (overLimit) 1f else (1f - bytesLeft.toFloat() / limit).coerceIn(0f, 1f)

    // Three bands, ordered: 0 = calm (at least a tenth left), 1 = near the cap, 2 = over it.
    val level = when {
        overLimit -> 2
        near -> 1
        else -> 0
    }
    // The spoken text gives the overflow as a positive number, so bytesLeft -37 is read as 37 B
    // too long.
    val stateDescription = if (overLimit) tr("Za długie o {0} B — skróć tekst.", -bytesLeft)
        else tr("Zostało {0} bajtów z {1}", bytesLeft, limit)
    // lastLevel starts at 0 and is remembered, so a first composition in the calm band announces
    // nothing.
    var lastLevel by remember { mutableStateOf(0) }
    // Announce only when the band changes, and only when entering the near or over band.
    LaunchedEffect(level) {
        if (level != lastLevel) {
            // Dropping back to calm updates lastLevel silently, so a later move into near or over
            // is announced again.
            if (level > 0) view.announceForAccessibility(stateDescription)
            lastLevel = level
        }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 6.dp)
            // Merge the row into one node that reads the localized sentence.
            .semantics(mergeDescendants = true) {
                contentDescription = stateDescription
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The meter: a 2dp track with a bar filling from the start, tinted amber near
        // the cap and red past it.
        Box(
            Modifier.weight(1f).height(2.dp).background(c.lineHair),
        ) {
            Box(Modifier.fillMaxWidth(fraction).height(2.dp).background(emphasis))
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (overLimit) tr("Za długie o {0} B — skróć tekst.", -bytesLeft) else tr("Zostało {0} B", bytesLeft),
            style = Hop.t.dataMono,
            color = emphasis,
        )
        IconTap(G.INFO, tr("Dlaczego bajty?"), onWhy, tint = c.inkSecondary)
    }
}

// Row that draws one nearby broadcast: its time left, author, hop distance and warnings.
@Composable
internal fun BroadcastRow(item: BroadcastItem, nowSec: Long, onClick: () -> Unit, onLongClick: () -> Unit) {
    val c = Hop.c
    // The whole lifetime in seconds, at least 1, so the bar fraction below never divides by zero.
    val total = (item.expiresAtSec - item.atSec).coerceAtLeast(1)
    // Minutes left, rounded down and never negative. Under one minute, the label switches to the
    // under-a-minute text.
    val remainingMin = ((item.expiresAtSec - nowSec).coerceAtLeast(0)) / 60
    val expireText = if (remainingMin < 1) tr("znika za chwilę") else tr("znika za {0} min", remainingMin)
    val ui = item.author.partner
    val from = if (item.mine) tr("Ty") else item.from
    // One hop is shown as the direct label; any other count is shown as the number followed by
    // hop.
    val hops = if (item.hops == 1) tr("bezpośrednio") else "${item.hops} hop"
    // Another author's partner post shows only the hop label. Other posts show their signature
    // status, with unverified contacts worded apart from unverified strangers, and posts that are
    // not the user's own add the hop label after a dot.
    val trustText = buildString {
        if (!item.mine && ui != null) {
            append(hops)
        } else {
            append(if (!item.mine && !item.author.verified) {
                if (item.author.isContact) tr("podpisane · kontakt niezweryfikowany · ID {0}", item.author.fingerprint)
                else tr("podpisane · niezweryfikowany · ID {0}", item.author.fingerprint)
            } else tr("podpisane · zweryfikowany"))
            if (!item.mine) append(" · " + hops)
        }
    }
    // Another author's post flagged notPartner counts as suspicious. It gets a red stripe, an
    // impersonation notice and its own spoken description.
    val suspicious = !item.mine && item.author.notPartner

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .drawBehind {
                // Draws a dashed separator one hairline thick along the bottom, 8 px on and 6 px
                // off. Suspicious rows also get a 2dp red bar down the start edge.
                val stroke = c.hairline.toPx()
                drawLine(c.lineStrong, Offset(0f, size.height), Offset(size.width, size.height),
                    strokeWidth = stroke,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f))
                if (suspicious) drawRect(c.redText, topLeft = Offset.Zero,
                    size = Size(2.dp.toPx(), size.height))
            }
            .padding(horizontal = Space.margin, vertical = Space.s16)
            .clearAndSetSemantics {
                contentDescription = if (suspicious) {
                    tr("Nadawca podszywa się pod partnera. Od: {0}. Emitowane {1}. {2}. Treść: {3}", from, expireText, trustText, item.text)
                } else {
                    tr("{0}, od: {1}, {2}, {3} hop. Treść: {4}", expireText, from, trustText, if (item.mine) 0 else item.hops, item.text)
                }
                // The long press is also registered as a semantic action that returns true, so
                // assistive tools can trigger it.
                this.onLongClick(action = { onLongClick.invoke(); true })
            },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Center,
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            Glyph(G.NEARBY, if (item.mine) Hop.c.cyan else Hop.c.inkSecondary, size = 16.dp)
            Text(from, style = Hop.t.bodyStrong, color = Hop.c.inkPrimary)
            // Partner authors get the chip in place of the trust text. Suspicious rows show their
            // trust text lower down, after the impersonation notice.
            if (ui != null) {
                PartnerChip(tr("Partner · w pobliżu"))
            } else if (!suspicious) {
                // Amber marks an author who is a contact but not verified; every other case uses
                // tertiary ink.
                Text(trustText, style = Hop.t.labelS,
                    color = if (!item.mine && !item.author.verified && item.author.isContact) Hop.c.amber else Hop.c.inkTertiary)
            }
        }
        if (ui != null && !item.mine) {
            Text(trustText, style = Hop.t.labelS, color = Hop.c.inkSecondary, modifier = Modifier.padding(start = 24.dp))
        }
        if (suspicious) {
            ImpersonationInline(Modifier.padding(start = 24.dp, top = 2.dp))
            Text(trustText, style = Hop.t.labelS, color = Hop.c.inkTertiary, modifier = Modifier.padding(start = 24.dp))
        }
        // The author's warning is never shown on the user's own posts.
        if (!item.mine) item.author.warning?.let { Text(it, style = Hop.t.labelS, color = Hop.c.red) }
        Spacer(Modifier.height(6.dp))
        Text(item.text, style = Hop.t.bodyL, color = Hop.c.inkPrimary)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier
                .weight(1f)
                .height(2.dp)
                .background(Hop.c.lineHair)) {
                // The fraction uses whole minutes, so it steps once per minute. A lifetime of 1800
                // s with 29 minutes left gives 1740 / 1800 ≈ 0.97.
                val frac = (remainingMin * 60f / total).coerceIn(0f, 1f)
                Box(Modifier
                    .fillMaxWidth(frac)
                    .height(2.dp)
                    .background(Hop.c.inkTertiary)
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(expireText, style = Hop.t.labelS, color = Hop.c.inkTertiary)
        }
    }
}

// Replaces the row's semantics with one spoken description. Rows whose author
// name is unverified announce it as "name given by the author" together with
// a not-a-verified-partner warning.
private fun Modifier.broadcastRowSemantics(
    item: BroadcastItem,
    ui: PartnerUi?,
    headline: String,
    distance: String,
    unverifiedName: Boolean,
    timeStr: String,
    senderName: String,
    onMessageAuthor: () -> Unit,
): Modifier = clearAndSetSemantics {
    // Chooses one of three spoken forms: another author's partner post, a post whose name is
    // unverified, or the general form, which adds the author's warning on other people's posts.
    val a11yLabel = when {
        // Someone else's post from a verified partner.
        !item.mine && ui != null -> {
            val company = ui.displayName
            // Only the first character of headline is capitalised before insertion, and distance
            // is appended after it with a closing full stop.
            tr("Ogłoszenie zweryfikowanego partnera, w pobliżu. {0}. {1}. {2}.",
                company, item.text, headline.replaceFirstChar { it.uppercase() }) +
                " " + distance + "."
        }
        unverifiedName -> {
            val byline = tr("nazwa podana przez autora: {0}", item.author.name)
            val unverifiedTag = tr("Uwaga: nie jest zweryfikowanym partnerem.")
            // The resemblance sentence is added only when resemblesPartner names a partner;
            // otherwise nothing is added.
            val resemblanceAddendum = item.author.resemblesPartner
                ?.let { " " + tr("Nazwa przypomina partnera „{0}”, ale ten autor nie ma certyfikatu Appifi.", it) }
                .orEmpty()
            tr("Publiczne ogłoszenie, nieszyfrowane. Od {0}, {1}. {2}. {3}.",
                byline, timeStr, unverifiedTag + resemblanceAddendum + " " + item.text,
                headline.replaceFirstChar { it.uppercase() })
        }
        else -> {
            val announcement = tr("Publiczne ogłoszenie, nieszyfrowane. Od {0}, {1}. {2}. {3}.",
                senderName, timeStr, item.text, headline.replaceFirstChar { it.uppercase() })
            // The author's warning is not read out on the user's own posts.
            val warningAddendum = item.author.warning
                ?.takeUnless { item.mine }
                ?.let { " $it" }
                .orEmpty()
            announcement + warningAddendum
        }
    }
    contentDescription = a11yLabel
    // Lets assistive-technology users start a private message to a partner author.
    if (!item.mine && ui != null) {
        // The custom action calls onMessageAuthor and returns true to report the action as
        // handled.
        customActions = listOf(
            CustomAccessibilityAction(
                label = tr("Napisz prywatnie do autora"),
                action = { onMessageAuthor(); true }
            )
        )
    }
}
