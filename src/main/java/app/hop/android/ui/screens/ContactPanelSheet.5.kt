/*
 * Provides Compose pieces for a contact panel sheet: a check badge that scales and fades over an
 * avatar, a row of round actions, and a bordered section card with a hairline divider. The action
 * row reads the contact's state from ContactUi and feature flags from ContactPanel.Model to decide
 * which buttons appear. Taps are not handled here; each one goes out through a callback the caller
 * supplies. PartnerRef and NavigateRequest are plain value holders with data-class equality.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.RoundAction
import app.hop.android.ui.theme.Hop
import app.hop.android.verify.ContactPanel

internal data class PartnerRef(val uuid: String, val tenantId: String)

private val BodyPad = 16.dp

data class NavigateRequest(
    val contactId: String,
    val partnerTenantId: String,
    val partnerPublicKey: String,
)

// Skala animacji steruje też przezroczystością odznaki.
@Composable private fun VerifiedBadge(scale: Float, size: Dp) {
    val c = Hop.c
    /**
     * The offset is derived from the avatar size: with size 60.dp, dim is 30 × 0.72 = 21.6dp, and
     * the start and top padding are each 43.2dp. This pushes the badge right and down.
     */
    val dim = size / 2 * 0.72f
    /**
     * Clamping means a scale above 1 during an overshoot stays fully opaque, and a negative
     * undershoot fades to invisible instead of producing an invalid alpha.
     */
    Box(Modifier.padding(start = dim * 2, top = dim * 2).size(26.dp).graphicsLayer { scaleX = scale; scaleY = scale; alpha = scale.coerceIn(0f, 1f) }.clip(CircleShape).background(c.surface1).padding(3.dp), contentAlignment = Alignment.TopStart) {
        // The 3dp padding on the 26dp outer circle leaves exactly 20dp, so the cyan disc sits
        // inside an even surface1-coloured ring.
        Box(Modifier.size(20.dp).clip(CircleShape).background(c.cyan), contentAlignment = Alignment.Center) { Glyph(G.CHECK, c.iceInk, size = 13.dp) }
    }
}

@Composable private fun Actions(
    ui: ContactUi, model: ContactPanel.Model, expand: Expand,
    onExpand: (Expand) -> Unit, onMessage: () -> Unit, onAction: (ContactPanel.Action) -> Unit,
    onNearbyChanged: (Boolean) -> Unit, onPartnerClick: (() -> Unit)?, onVerify: () -> Unit,
) {
    val c = Hop.c
    // Message and Unblock both depend on ui.blocked, in opposite directions, so exactly one of
    // them is always shown. SpaceEvenly then spreads whatever subset of buttons is present.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        if (!ui.blocked) RoundAction(G.CHATS, tr("Napisz"), onMessage, primary = true)
        if (model.verifyLive) RoundAction(G.QR, tr("Zweryfikuj"), onVerify, hint = tr("Zweryfikuj na żywo"))
        // This button only requests NICKNAME and never collapses it. The highlight follows
        // whatever expand state the caller passes back in.
        if (model.nickname == ContactPanel.Nickname.EDITABLE) RoundAction(G.PEN, tr("Pseudonim"), { onExpand(Expand.NICKNAME) }, active = expand == Expand.NICKNAME)
        // Odznaka partnera jako akcja.
        if (ui.partner != null && onPartnerClick != null) RoundAction(G.PARTNER, tr("Wizytówka partnera"), onPartnerClick, tint = c.partner)
        // The callback receives the negation of nearbyMuted, so it gets false when nearbyMuted is
        // true. The button shows as active while the contact is not muted.
        if (model.nearbyToggle) RoundAction(G.NEARBY, tr("Powiadamiaj"), { onNearbyChanged(!ui.nearbyMuted) }, active = !ui.nearbyMuted, hint = tr("Powiadamiaj, gdy jest w pobliżu"))
        if (ui.blocked) RoundAction(G.LOCK_OPEN, tr("Odblokuj"), { onAction(ContactPanel.Action.UNBLOCK) })
    }
}

@Composable private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    val c = Hop.c
    // Clip and border use the same 14dp shape, so the outline follows the rounded background.
    // Padding applied after the border keeps the content inside it.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.surface0).border(1.4.dp, c.borderLine, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 8.dp), content = content)
}

@Composable private fun Hairline() { Box(Modifier.fillMaxWidth().height(1.dp).background(Hop.c.borderLine)) }
