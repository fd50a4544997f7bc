/*
 * Draws the voice-room parts of the screen in Compose: a nearby-rooms block with the live session
 * row, a compact session bar, a full searchable room list, and the room row that the block and the
 * list share. RoomsSection and RoomsAllScreen get their rooms and callbacks from the caller and
 * keep no room state themselves. The only state held here is the search text, which is saved
 * across recreation. The session row and the mini bar both ask SessionBars.of for a bar and draw
 * nothing when it returns null, so that bar decides the title, the colours and which controls
 * appear. Each RoomRow folds its visible facts into one spoken description and offers join through
 * the row, its semantics and a pill, all gated by one joinable value.
 */
package app.hop.android.ui.voice

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.R
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.ImpersonationInline
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space
import app.hop.android.voice.MicState
import app.hop.android.voice.RoomItem
import app.hop.android.voice.RoomLinkKind
import app.hop.android.voice.SessionBar
import app.hop.android.voice.SessionBarKind
import app.hop.android.voice.SessionBars
import app.hop.android.voice.VoiceSessionUi

/**
 * Caps how many rooms RoomsSection lists inline. With six other rooms, four rows appear, followed
 * by a show-all row that carries the count six. RoomsAllScreen applies no such cap.
 */
const val ROOMS_IN_NEARBY = 4

/**
 * Voice rooms block: a header with the scan and create actions, the live
 * session row, up to four rooms and a link to the full list.
 */
@Composable
fun RoomsSection(
    rooms: List<RoomItem>,
    ui: VoiceSessionUi?,
    nearby: Boolean,
    onCreate: () -> Unit,
    onScan: () -> Unit,
    onJoin: (RoomItem) -> Unit,
    onOpenSession: () -> Unit,
    onShowAll: () -> Unit,
    onSessionClose: () -> Unit = {},
    author: Author? = null,
) {
    val c = Hop.c
    // Voice rooms need API level 29 (Android 10) or newer. On older devices the create action is
    // hidden, a notice naming the installed release appears, and every RoomRow gets enabled =
    // false, which hides its join pill.
    val voiceSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    // The session row only shows while the session has bars to display.
    val sessionUi = ui?.takeIf { s ->
        SessionBars.of(s) != null
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(
                start = Space.margin,
                top = 4.dp,
                end = 4.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Glyph(G.ROOM_BROADCAST, c.inkSecondary, size = 16.dp)
            Spacer(Modifier.width(8.dp))
            // The header counts every room passed in, including the one the session is in, while
            // the show-all row counts only others. With five rooms, one of them the session's, the
            // header reads (5) and no show-all row appears, because others holds four.
            Text(
                tr("Pokoje głosowe") + if (rooms.isNotEmpty()) " (${rooms.size})" else "",
                modifier = Modifier.weight(1f).semantics { heading() },
                color = c.inkSecondary, style = Hop.t.label,
            )
            // The scan action is shown whatever the API level or session state.
            IconTap(
                G.SCAN, tr("Zeskanuj kod pokoju"), onScan, tint = c.inkSecondary,
            )
            // Creating a room needs voice support and no own hosted session.
            if (voiceSupported && ui?.host != true) {
                // A null ui passes the host check, so with no session the action appears whenever
                // voice is supported.
                TextAction(
                    "+ " + tr("Utwórz pokój"), onClick = onCreate,
                    color = c.blue, style = Hop.t.label,
                )
            }
        }
        if (!voiceSupported) {
            Text(
                tr(
                    "Pokoje głosowe działają od Androida 10. Ten telefon ma Androida {0}.",
                    Build.VERSION.RELEASE,
                ),
                modifier = Modifier.padding(horizontal = Space.margin),
                color = c.inkSecondary, style = Hop.t.bodyS,
            )
        }
        Hairline()
        // The live session row.
        if (sessionUi != null) {
            // An explicitly passed author wins; otherwise the session's own hostAuthor is used.
            // SessionRow draws a host line only when the result is non-null and the user is not
            // hosting.
            SessionRow(
                sessionUi, author ?: sessionUi.hostAuthor,
                onOpenSession,
                onDismiss = onSessionClose,
            )
            Hairline()
        }

        // Drops the room the session is in, so it is not listed both as the session row and as a
        // room row. With no session, each key is compared against null.
        val others = rooms.filter { it.key != ui?.roomKey }
        // The empty hint needs both no other rooms and no session object at all. A non-null ui
        // whose SessionBars.of is null suppresses the hint and also shows no session row. The
        // wording depends on nearby: one text says nobody nearby hosts a room, the other points to
        // Bluetooth and the room QR code.
        if (others.isEmpty() && ui == null) {
            Text(
                if (nearby) tr("Nikt w pobliżu nie prowadzi pokoju głosowego.")
                else tr("Pokoje widać przez sieć HOP — włącz Bluetooth. Kod QR pokoju działa i bez tego."),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .padding(horizontal = Space.margin, vertical = 16.dp),
                color = c.inkSecondary, style = Hop.t.body,
            )
            Hairline()
        }

        // At most four rooms inline; the rest is behind the show-all link.
        others.take(ROOMS_IN_NEARBY).forEach { item ->
            val join = remember(item, onJoin) { { onJoin(item) } }
            // join is remembered per item and onJoin, so each row keeps the same lambda across
            // recompositions and only gets a new one when its room or the callback changes.
            RoomRow(item, voiceSupported, onJoin = join)
            Hairline()
        }
        // others.size counts every non-session room, so the label shows the full count rather than
        // only the rooms hidden below the four shown.
        if (others.size > ROOMS_IN_NEARBY) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onShowAll)
                    .padding(horizontal = Space.margin),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tr("Pokaż wszystkie pokoje ({0})", others.size),
                    modifier = Modifier.weight(1f),
                    color = c.inkPrimary, style = Hop.t.bodyStrong,
                )
                Glyph(G.CHEVRON, c.inkSecondary, size = 18.dp)
            }
            Hairline()
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Tappable row for the current session inside RoomsSection. It asks SessionBars.of again and
 * returns without drawing when there is no bar, so a caller may pass any ui. The modifier chain
 * merges the row's texts into one accessibility node.
 */
@Composable
private fun SessionRow(
    ui: VoiceSessionUi,
    author: Author?,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Hop.c
    val bar = SessionBars.of(ui) ?: return
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick)
            .padding(start = Space.margin, top = 8.dp, end = 4.dp, bottom = 8.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn active only when the bar reports the session as live.
        RoomIcon(ui.mode, active = bar.live)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(bar.title, style = Hop.t.bodyStrong, color = barTitleColor(bar), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A name flagged by nameWarning is wrapped in „ ” quotes, the same marking RoomRow
            // uses, so Kawiarnia shows as „Kawiarnia”.
            val line = if (ui.nameWarning) "\u201e${bar.roomName}\u201d" else bar.roomName
            Text(line, style = Hop.t.labelS, color = c.inkSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The host line is only for listeners: the host of the session sees none, and none is
            // drawn without an author.
            if (!ui.host && author != null) HostLine(author, ui.hostId)
            if (bar.sharingDirection) DirectionTag()
        }
        // A dismissable bar gets a close button wired to onDismiss; any other bar ends with a
        // chevron and a 12dp spacer.
        if (bar.dismissable) {
            IconTap(G.CLOSE, tr("Zamknij"), onDismiss, c.inkSecondary)
        } else {
            Glyph(G.CHEVRON, c.inkSecondary, size = 18.dp)
            Spacer(Modifier.width(12.dp))
        }
    }
}

/**
 * Full-width notice banner; changes to its text are announced politely by accessibility services.
 */
@Composable
fun VoiceNoticeBar(text: String) {
    val c = Hop.c
    Text(
        text,
        style = Hop.t.bodyStrong,
        color = c.inkPrimary,
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface2)
            .padding(horizontal = Space.margin, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/**
 * Amber marks a session that is reconnecting or lost, and every other bar kind gets the primary
 * ink. SessionRow and RoomMiniBar both call this, so their titles match.
 */
@Composable
private fun barTitleColor(bar: SessionBar): Color =
    when (bar.kind) {
        SessionBarKind.RECONNECTING, SessionBarKind.LOST -> Hop.c.amber
        else -> Hop.c.inkPrimary
    }

// ---- shared bits ---------------------------------------------------------

/** "Pokazujesz kierunek" tag, optionally followed by the name of the user the direction is shown to. */
@Composable
fun DirectionTag(toUserName: String? = null) {
    val c = Hop.c
    Row(verticalAlignment = Alignment.CenterVertically) {
        Glyph(G.COMPASS, c.amber, size = 13.dp)
        Spacer(Modifier.width(4.dp))
        Text(tr("pokazujesz kierunek"), color = c.amber, style = Hop.t.labelS, maxLines = 1)
        // RoomMiniBar passes the room name here, so it follows a dot separator in secondary ink.
        // SessionRow calls without a name and shows only the amber label.
        if (toUserName != null) {
            Text(
                " · $toUserName", color = c.inkSecondary, style = Hop.t.labelS,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The verification host line: a partner host gets the partner's display name and a
 * partner chip, a verified host its name with a checkmark, and any other host its
 * shown name plus a non-verification note (amber for contacts), optionally with the
 * host id.
 */
@Composable
fun HostLine(host: Author, hostId: String, showHostLabel: Boolean = true, showHostId: Boolean = true) {
    val c = Hop.c
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
    // Partner status outranks verification. A host with a partner shows the partner's display name
    // even if also verified, and only verified hosts without a partner get the ✓ prefix. All other
    // hosts show host.shown.
    val title = when {
        host.partner != null -> host.partner.displayName
        host.verified -> "✓ ${host.name}"
        else -> host.shown
    }
    Text(
        if (showHostLabel) tr("Gospodarz: {0}", title) else title,
        color = c.inkPrimary, style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
    )
    // The trailing badge follows the same order. A verified host gets none, because the checkmark
    // is already in the title. Contacts are flagged in amber and other hosts in secondary ink, and
    // showHostId decides whether hostId is appended.
    when {
        host.partner != null -> PartnerChip(tr("Partner"))
        host.verified -> {}
        host.isContact -> Text(
            if (showHostId) tr("kontakt niezweryfikowany · ID {0}", hostId) else tr("kontakt niezweryfikowany"),
            color = c.amber, style = Hop.t.labelS,
        )
        else -> Text(
            if (showHostId) tr("niezweryfikowany · ID {0}", hostId) else tr("niezweryfikowany"),
            color = c.inkSecondary, style = Hop.t.labelS,
        )
    }
    }
}

/**
 * Builds the single spoken description for a RoomRow, which clearAndSetSemantics uses in place of
 * the row's visible texts. It reads the name, mode, language, capacity, password, warning, host,
 * direction, link and hop count in that order. Punctuation between the parts makes speech pause
 * between them.
 */
internal fun roomA11y(r: RoomItem): String = buildString {
    append(tr("Pokój głosowy {0}.", r.name)).append(' ')
    append(modeLabel(r.mode))
    // Puts spaces around the arrow in a language pair, so pl→en is read as pl → en.
    r.language?.let { append(", " + tr("język {0}", it.replace("→", " → "))) }
    append(", ").append(tr("do {0} osób", r.maxParticipants))
    if (r.passwordProtected) append(", ").append(tr("chroniony hasłem"))
    append(". ")
    // A red warning takes precedence over the amber duplicate note, as in the visible row, so at
    // most one of the two is spoken.
    if (r.redWarning) {
        append(tr("Uwaga: nazwa pokoju przypomina partnera {0}, ale gospodarz nie ma certyfikatu Appifi.", r.nameResemblesPartner ?: r.sameNameAsPartner ?: "")).append(' ')
    } else if (r.amberDuplicate) {
        append(tr("Uwaga: są {0} pokoje o tej nazwie, sprawdź gospodarza.", r.sameNameCount)).append(' ')
    }
    val host = r.host
    // The host is described in three tiers. A partner is read by display name plus a
    // verified-partner note, a verified host by name alone, and anyone else by the name they gave
    // plus an unverified note. Unlike HostLine, the last tier reads host.name rather than
    // host.shown.
    val hostDesc = host.partner?.let {
        "${it.displayName}, ${tr("zweryfikowany partner HOP")}"
    } ?: if (host.verified) host.name
    else tr("nazwa podana przez gospodarza: {0}", host.name) + ", ${tr("niezweryfikowany")}"
    append(tr("Gospodarz: {0}", hostDesc))
    append(". ")
    if (r.direction) append(tr("Gospodarz pokazuje kierunek do siebie.")).append(' ')
    append(linkLabel(r.link, r.ssid, r.hotspotViaQr)).append(". ")
    append(hopsA11y(r.hops)).append('.')
}

// ── Main list ────────────────────────────────────────────────────────────────

@Composable
fun RoomRow(r: RoomItem, enabled: Boolean, onJoin: () -> Unit) {
    val c = Hop.c
    // One flag drives the row click, the accessibility click, the custom action and the pill's
    // look, so they always agree. For example, a joinable room on Android 9 yields false
    // everywhere.
    val joinable = enabled && r.joinable && r.link != RoomLinkKind.P2P_ONLY
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .drawBehind {
                // Red-warning stripe on the leading edge.
                if (r.redWarning) drawRect(
                    color = c.redText,
                    topLeft = Offset.Zero,
                    size = Size(2.dp.toPx(), size.height),
                )
            }
            .clickable(enabled = joinable, onClick = onJoin)
            .clearAndSetSemantics {
                // The child texts and the pill are dropped from accessibility, and roomA11y
                // supplies the whole description instead.
                contentDescription = roomA11y(r)
                // Join is offered both as the node's labelled click and as a custom action, and
                // neither exists when joinable is false. Each lambda returns true to report the
                // action as handled.
                if (joinable) onClick(label = tr("Do\u0142\u0105cz")) { onJoin(); true }
                customActions = buildList {
                    if (joinable) add(CustomAccessibilityAction(tr("Do\u0142\u0105cz")) { onJoin(); true })
                }
            }
            .padding(start = Space.margin, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Room rows pass false, so this icon never shows the active state a live session row can
        // have.
        RoomIcon(r.mode, false)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    val displayName = if (r.nameWarning) "„${r.name}”" else r.name
                    // Weight with fill = false lets a long name shrink and ellipsize after two
                    // lines. The lock glyph stays right after the name instead of being pushed to
                    // the far end.
                    Text(
                        displayName,
                        modifier = Modifier.weight(1f, fill = false),
                        style = Hop.t.bodyStrong,
                        color = c.inkPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (r.passwordProtected) {
                        Spacer(Modifier.width(6.dp))
                        Glyph(G.LOCK, tint = c.inkSecondary, size = 14.dp)
                    }
                }
                if (enabled) {
                    Spacer(Modifier.width(8.dp))
                    // On supported devices the pill is always present; for rooms that cannot be
                    // joined it is simply drawn disabled.
                    JoinPill(enabled = joinable, onClick = onJoin)
                }
            }

            // Uses the defaults, so both the host label and the host id appear.
            HostLine(r.host, r.hostId)

            // The meta line drops null parts. With 3 of 8 participants and no language or
            // direction, it reads mode · 3/8 · hops; without a participant count, the capacity
            // text replaces 3/8. Three or more hops turn the whole line amber.
            Text(
                listOfNotNull(
                    modeLabel(r.mode),
                    r.language,
                    r.participants?.let { "$it/${r.maxParticipants}" }
                        ?: tr("do {0} os\u00f3b", r.maxParticipants),
                    if (r.direction) tr("kierunek") else null,
                    hopsLabel(r.hops),
                ).joinToString(" · "),
                style = Hop.t.labelS,
                color = if (r.hops >= 3) c.amber else c.inkSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Link subline, suppressed on P2P_ONLY rows.
            if (r.link != RoomLinkKind.P2P_ONLY) {
                // Only rows that are not P2P_ONLY show the link label; P2P_ONLY rows get their own
                // note further down.
                Text(
                    linkLabel(r.link, r.ssid, r.hotspotViaQr),
                    style = Hop.t.labelS,
                    color = c.inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Red warning reason — visible text, not tooltip
            if (r.redWarning) {
                ImpersonationInline(modifier = Modifier.padding(top = 2.dp))
                // The quoted name falls back from the resembled partner, to the same-named
                // partner, and finally to the room's own name.
                Text(
                    tr(
                        "Nazwa pokoju przypomina partnera „{0}”, ale gospodarz nie ma certyfikatu Appifi.",
                        r.nameResemblesPartner ?: r.sameNameAsPartner ?: r.name,
                    ),
                    style = Hop.t.labelS, color = c.redText,
                )
            } else if (r.amberDuplicate) {
                // Normal row, amber note inline.
                Row(
                    Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The duplicate note shows only when there is no red warning, so a row never
                    // carries both.
                    Glyph(G.WARNING, tint = c.amber, size = 14.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        duplicateText(r.sameNameCount),
                        style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
                        color = c.amber,
                    )
                }
            }

            // P2P_ONLY inline note
            if (r.link == RoomLinkKind.P2P_ONLY) {
                // P2P_ONLY rows already have joinable forced to false above. They get this note
                // rather than the update hint.
                Text(
                    tr("Ten pokój działa tylko między iPhone'ami."),
                    style = Hop.t.labelS, color = c.inkSecondary,
                )
            }

            // Why join is disabled (non-P2P_ONLY but joinable == false)
            if (!r.joinable && r.link != RoomLinkKind.P2P_ONLY) {
                // Shown only when the room itself reports that it cannot be joined. A device below
                // Android 10 does not trigger it, since that case is handled through enabled.
                Text(
                    tr("Zaktualizuj HOP, aby dołączyć."),
                    style = Hop.t.labelS, color = c.inkSecondary,
                )
            }
        }
    }
}

// Pill-shaped join button; its border and text colours follow whether it is enabled.
@Composable
private fun JoinPill(enabled: Boolean, onClick: () -> Unit) {
    val c = Hop.c
    // The outer box carries the click and gives a 48dp minimum touch height. The inner box draws
    // the visible bordered pill with tighter padding, so the tap area is taller than what is
    // drawn.
    Box(
        modifier =
        Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(50))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .border(c.outline, if (enabled) c.lineStrong else c.lineHair, RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = tr("Dołącz"),
                color = if (enabled) c.inkPrimary else c.inkTertiary,
                style = Hop.t.label,
            )
        }
    }
}

private fun queryText(state: MutableState<String>): String = state.value

/** Replaces the search text; an empty one clears the search. */
private fun setSearchQuery(state: MutableState<String>, text: String) {
    state.value = text
}

// Empty-result row of the rooms list: a hint, plus a clear action while a search is active.
@Composable
private fun LazyItemScope.RoomsEmptyItem(colors: HopColors, state: MutableState<String>) = Column(
    modifier = Modifier.padding(Space.margin), verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // A blank or whitespace-only query gets the generic nearby hint. Otherwise the trimmed query
    // is quoted, so "  pl " shows as „pl”.
    val text = when {
        queryText(state).isBlank() ->
            tr("Nikt w pobliżu nie prowadzi pokoju głosowego.")
        else -> tr("Brak pokoi pasujących do „{0}”.", queryText(state).trim() )
    }
    Text(text, style = Hop.t.body, color = colors.inkSecondary)
    if (queryText(state).isNotBlank()) {
        // Clearing writes an empty string to the same state RoomsAllScreen reads, so the next
        // recomposition lists all rooms again.
        TextAction(tr("Wyczyść"), { setSearchQuery(state, "") }, colors.blue)
    }
}

/**
 * The session's one bar, rendered to the [SessionBars] spec — which says what it shows and
 * what's tappable for [s]'s session: a status dot, the title and room name, and the mic, mute and
 * close controls it allows. Tapping the body calls [onOpen]; without a bar nothing is drawn.
 */
@Composable
fun RoomMiniBar(
    s: VoiceSessionUi,
    onOpen: () -> Unit,
    onMute: () -> Unit,
    onMic: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    val c = Hop.c
    // Returns before drawing anything, including the top hairline, when SessionBars.of gives no
    // bar.
    val bar = SessionBars.of(s) ?: return
    // Top hairline, then the body: a 12dp dot, the name stack and the trailing buttons.
    Column(Modifier.fillMaxWidth().background(c.surface1)) {
        Hairline()
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClickLabel = tr("Otwórz"), onClick = onOpen)
                .padding(start = Space.margin, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .width(12.dp)
                    .height(12.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        // Live is cyan; trouble is amber; everything else is tertiary.
                        if (bar.live) c.cyan else when (bar.kind) {
                            SessionBarKind.RECONNECTING, SessionBarKind.LOST -> c.amber
                            else -> c.inkTertiary
                        },
                    ),
            )
            Spacer(Modifier.width(12.dp))
            // The title and subtitle merge into one accessibility node, separate from the buttons
            // at the end of the row.
            Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                Text(
                    bar.title,
                    style = Hop.t.bodyStrong,
                    color = barTitleColor(bar),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When direction is shared, the room name moves into the direction tag instead of
                // taking its own line.
                if (bar.sharingDirection) DirectionTag(bar.roomName)
                else Text(
                    bar.roomName,
                    style = Hop.t.labelS,
                    color = c.inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (bar.micToggle) {
                // The icon shows the current mic state and the label names the action. LIVE shows
                // the mic and offers to mute it; any other state shows mic-off and offers to
                // broadcast.
                val broadcasting = s.mic == MicState.LIVE
                IconTap(
                    if (broadcasting) G.MIC else G.MIC_OFF,
                    if (broadcasting) tr("Wycisz mikrofon") else tr("Nadawaj"),
                    onMic,
                )
            }
            if (bar.muteToggle) {
                // A null paused value means audio is playing. Any non-null value shows the
                // speaker-off icon and an unmute label.
                val listening = s.paused == null
                IconTap(
                    if (listening) G.SPEAKER else G.SPEAKER_OFF,
                    if (listening) tr("Wycisz") else tr("Włącz dźwięk"),
                    onMute,
                )
            }
            if (bar.dismissable) {
                IconTap(G.CLOSE, tr("Zamknij"), onDismiss, tint = c.inkSecondary)
            } else {
                Glyph(G.CHEVRON, c.inkSecondary, size = 18.dp)
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}

// RoomsAllScreen: a header, a search field and the list of rooms filtered by the search text.
@Composable
fun RoomsAllScreen(rooms: List<RoomItem>, onBack: () -> Unit, onJoin: (RoomItem) -> Unit) {
    // rememberSaveable keeps the search text across configuration changes and process recreation,
    // since the state holds a String.
    val state = rememberSaveable { mutableStateOf("") }
    val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val c = Hop.c
    // The query is trimmed for matching, so surrounding spaces do not change results and a
    // whitespace-only search lists every room.
    val query = state.value.trim()
    // A room matches when its name, language, description or host name contains the query
    val list = if (query.isBlank()) {
        rooms
    } else {
        // Matching is a case-insensitive substring test over the non-null fields. For example, the
        // query EN matches a room whose language is pl→en.
        rooms.filter { room ->
            listOfNotNull(
                room.name,
                room.language,
                room.description,
                room.host.name
            ).any { field ->
                field.contains(query, ignoreCase = true)
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(c.bgBase),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BackHeader(onBack) {
            Text(
                tr("Pokoje głosowe w pobliżu"),
                color = c.inkPrimary,
                style = Hop.t.titleS
            )
        }
        Box(
            Modifier
                .padding(horizontal = Space.margin, vertical = 8.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(
                    c.surface1,
                    RoundedCornerShape(14.dp)
                )
                .border(
                    width = c.hairline,
                    color = c.lineStrong,
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder checks the raw, untrimmed value, so typing a single space hides it
            // while the list stays unfiltered.
            if (state.value.isEmpty()) {
                Text(
                    tr("Szukaj pokoju lub języka…"),
                    color = c.inkTertiary,
                    style = Hop.t.body
                )
            }
            BasicTextField(
                value = state.value,
                onValueChange = { state.value = it.take(40) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = tr("Szukaj pokoju lub języka…") },
                textStyle = Hop.t.body.copy(color = c.inkPrimary),
                singleLine = true,
                cursorBrush = SolidColor(c.cyan)
            )
        }
        Hairline()
        LazyColumn(
            modifier = Modifier.weight(1f)
        ) {
            // The empty item comes before the items call, and when list is empty that call adds
            // nothing, so the hint is the only entry.
            if (list.isEmpty()) {
                item(key = null, contentType = null) {
                    RoomsEmptyItem(c, state)
                }
            }
            // Rooms are keyed by their key, so scroll position and item state follow a room as the
            // filter changes. Keys must be unique within the list, because LazyColumn throws on
            // duplicate keys.
            items(
                count = list.size,
                key = { index: Int -> list[index].key },
                contentType = { index: Int -> null }
            ) { index ->
                RoomsAllScreenItemContent(list, supported, onJoin)(this, index)
            }
        }
    }
}
