package app.hop.android.ui.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.theme.Hop
import app.hop.android.voice.RoomItem
import app.hop.android.voice.SessionBar
import app.hop.android.voice.SessionBarKind

@Composable
private fun barTitleColor(bar: SessionBar): Color =
    when (bar.kind) {
        // Hosts whose session is reconnecting or lost get an amber title; every other kind uses
        // the primary ink.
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
        Text("pokazujesz kierunek".tr(), color = c.amber, style = Hop.t.labelS, maxLines = 1)
        if (toUserName != null) {
            // Only the user name ellipsizes; the tag label stays on one line.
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
    // Partner is checked before verified, so a partner host shows the partner's display name, not
    // the checkmarked name; the same order below gives it a partner chip.
    val title = when {
        host.partner != null -> host.partner.displayName
        host.verified -> "✓ ${host.name}"
        else -> host.shown
    }
    Text(
        if (showHostLabel) "Gospodarz: {0}".tr(title) else title,
        color = c.inkPrimary, style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
    )
    when {
        host.partner != null -> PartnerChip("Partner".tr())
        // A verified host gets no note after the checkmarked name.
        host.verified -> {}
        // Contacts are marked amber to stand apart from other unverified hosts.
        host.isContact -> Text(
            if (showHostId) "kontakt niezweryfikowany · ID {0}".tr(hostId) else "kontakt niezweryfikowany".tr(),
            color = c.amber, style = Hop.t.labelS,
        )
        else -> Text(
            if (showHostId) "niezweryfikowany · ID {0}".tr(hostId) else "niezweryfikowany".tr(),
            color = c.inkSecondary, style = Hop.t.labelS,
        )
    }
    }
}

internal fun roomA11y(r: RoomItem): String = buildString {
    append("Pokój głosowy {0}.".tr(r.name)).append(' ')
    append(modeLabel(r.mode))
    // Spaces are added around the arrow so a pair such as "pl→en" becomes "pl → en".
    r.language?.let { append(", " + "język {0}".tr(it.replace("→", " → "))) }
    append(", ").append("do {0} osób".tr(r.maxParticipants))
    if (r.passwordProtected) append(", ").append("chroniony hasłem".tr())
    append(". ")
    // A red warning takes precedence over the duplicate-name warning, so at most one warning is
    // read out.
    if (r.redWarning) {
        append("Uwaga: nazwa pokoju przypomina partnera {0}, ale gospodarz nie ma certyfikatu Appifi."
            .tr(r.nameResemblesPartner ?: r.sameNameAsPartner ?: "")).append(' ')
    } else if (r.amberDuplicate) {
        append("Uwaga: są {0} pokoje o tej nazwie, sprawdź gospodarza.".tr(r.sameNameCount)).append(' ')
    }
    val host = r.host
    // Partner takes precedence over verified; only an unverified host's name is announced as
    // supplied by the host, followed by the unverified note.
    val hostDesc = host.partner?.let {
        "${it.displayName}, ${"zweryfikowany partner HOP".tr()}"
    } ?: if (host.verified) host.name
    else "nazwa podana przez gospodarza: {0}".tr(host.name) + ", ${"niezweryfikowany".tr()}"
    append("Gospodarz: {0}".tr(hostDesc))
    append(". ")
    if (r.direction) append("Gospodarz pokazuje kierunek do siebie.".tr()).append(' ')
    append(linkLabel(r.link, r.ssid, r.hotspotViaQr)).append(". ")
    append(hopsA11y(r.hops)).append('.')
}
