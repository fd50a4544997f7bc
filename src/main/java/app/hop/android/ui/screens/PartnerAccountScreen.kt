package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.i18n.trp
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerAccountUi
import app.hop.android.partner.PartnerStrip
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.partnerShortDate
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

/**
 * The colour + copy of the status strip in one place, so an expiring certificate (amber)
 * and a revoked, removed or suspended account (red) do not look like the same thing.
 */
@Composable
fun PartnerStatusStrip(
    account: PartnerAccountUi,
    nowMs: Long,
    onOpen: () -> Unit,
) {
    val c = Hop.c
    val s = PartnerStrip.of(account, nowMs)
    val shape = RoundedCornerShape(Radius.xs)

    // Each colour is assigned exactly once in every branch, so a new PartnerStrip value will not
    // compile until its colours are chosen here.
    val bg: Color
    val border: Color?
    val fg: Color
    when (s) {
        PartnerStrip.OK -> {
            bg = c.partnerDim
            border = null
            fg = c.inkPrimary
        }
        PartnerStrip.EXPIRING -> {
            bg = c.amberDim
            border = c.amber
            fg = c.inkPrimary
        }
        PartnerStrip.EXPIRED -> {
            bg = c.amberDim
            border = c.amber
            fg = c.amber
        }
        PartnerStrip.REVOKED,
        PartnerStrip.REMOVED,
        PartnerStrip.SUSPENDED -> {
            bg = c.surface1
            border = c.redText
            fg = c.redText
        }
        PartnerStrip.UNPAIRED -> {
            bg = c.surface2
            border = null
            fg = c.inkSecondary
        }
    }

    val text = when (s) {
        // A missing name or expiry shows as an empty string rather than the word null.
        PartnerStrip.OK -> tr(
            "Zweryfikowany partner: {0} · ważny do {1}",
            account.displayName ?: "",
            account.expiresAtMs?.let { partnerShortDate(it) } ?: "",
        )
        PartnerStrip.EXPIRING -> {
            val d = PartnerStrip.daysLeft(account, nowMs)
            // The count goes before the plural word that trp picks from the three |-separated
            // forms.
            tr("Certyfikat wygasa za {0} — połącz telefon z internetem", "$d ${trp(d, "dzień|dni|dni")}")
        }
        PartnerStrip.EXPIRED -> tr(
            "Certyfikat wygasł — użytkownicy nie widzą znaczka. Połącz z internetem.",
        )
        PartnerStrip.REVOKED -> tr(
            "Northwind odwołało weryfikację tego telefonu — użytkownicy nie widzą znaczka. Napisz do support@helpdesk.example.",
        )
        PartnerStrip.REMOVED -> tr("To urządzenie odłączono od konta partnera.")
        PartnerStrip.SUSPENDED -> tr("Konto partnera zawieszone. Napisz do support@helpdesk.example.")
        PartnerStrip.UNPAIRED -> tr("Telefon niesparowany — nie widać Cię jako partnera.")
    }
    val glyph = when (s) {
        PartnerStrip.OK -> G.PARTNER
        PartnerStrip.EXPIRING -> G.TIMER
        PartnerStrip.REVOKED, PartnerStrip.REMOVED, PartnerStrip.EXPIRED, PartnerStrip.SUSPENDED ->
            G.WARNING
        PartnerStrip.UNPAIRED -> G.MESH_NOBODY
    }

    // Order matters: the outer padding lies outside the tap area, clip comes before background so
    // the fill is rounded, and the inner padding comes after clickable so the whole strip, padding
    // included, reacts to a tap.
    val stripModifier = Modifier
        .padding(horizontal = Space.margin, vertical = 6.dp)
        .fillMaxWidth()
        .heightIn(min = 40.dp)
        .clip(shape)
        .background(bg)
        .let { if (border != null) it.border(1.dp, border, shape) else it }
        .clickable(role = Role.Button, onClick = onOpen)
        .clearAndSetSemantics {
            // Child semantics are cleared, so a screen reader reads one prefixed label instead of
            // the glyph and text separately. The polite live region announces the new text when
            // the status changes.
            contentDescription = tr("Konto partnera: {0}", text)
            this.role = Role.Button
            liveRegion = LiveRegionMode.Polite
        }
        .padding(horizontal = 12.dp, vertical = 8.dp)

    Row(
        modifier = stripModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Glyph(
            glyph,
            tint = if (s == PartnerStrip.OK) c.partner else fg,
            size = 18.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text,
            style = Hop.t.bodyS.copy(
                fontWeight = if (s == PartnerStrip.UNPAIRED) FontWeight.Normal else FontWeight.SemiBold,
            ),
            color = fg,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        // REVOKED and SUSPENDED show no trailing hint, REMOVED and UNPAIRED offer pairing, and the
        // rest show a chevron.
        when (s) {
            PartnerStrip.REVOKED, PartnerStrip.SUSPENDED -> {}
            PartnerStrip.REMOVED, PartnerStrip.UNPAIRED ->
                Text(
                    tr("Sparuj"),
                    style = Hop.t.label.copy(fontWeight = FontWeight.SemiBold),
                    color = c.blue,
                )
            else ->
                Glyph(G.CHEVRON, tint = c.inkSecondary, size = 16.dp)
        }
    }
}

@Composable
fun PartnerAccountScreen(
    state: HopUiState,
    controller: HopController,
    onOpen: (() -> Unit)?,
    showHint: Boolean = false,
) {
    // Nothing is drawn until a partner account state exists.
    val ui = state.partnerAccount ?: return
    // Chosen once when the screen opens and kept across recompositions, so a later change
    // of the account state does not switch between the two flows.
    val inPairingFlow = rememberSaveable {
        // REMOVED goes to pairing like UNPAIRED, matching the strip, which offers pairing for
        // both.
        ui.state == PartnerAccountUi.State.UNPAIRED || ui.state == PartnerAccountUi.State.REMOVED
    }
    if (inPairingFlow) PairingFlow(state, controller, onOpen, showHint)
    else PairedAccount(state, ui, controller, onOpen)
}
