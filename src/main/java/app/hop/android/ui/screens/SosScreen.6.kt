package app.hop.android.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.location.Fix
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

// Confirmation asked before a sent SOS is called off. Either answer closes it by
// clearing [confirming]; only the cancel button calls [onCancel].
@Composable
private fun SosSentContent(c: HopColors, onCancel: () -> Unit, confirming: MutableState<Boolean>) {
    Text(tr("Odwołać SOS?"), color = c.inkPrimary, style = Hop.t.title)
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Wszyscy, do których dotarł alarm, zobaczą, że został odwołany."),
        color = c.inkSecondary,
        style = Hop.t.body,
    )
    Spacer(Modifier.height(Space.s16))
    // Both buttons take weight 1f, so they split the row equally. Top alignment keeps them level
    // if one label wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton(
            label = tr("Nie"),
            onClick = { confirming.value = false },
            modifier = Modifier.weight(1f),
        )
        PrimaryButton(
            label = tr("Odwołaj SOS"),
            onClick = { confirming.value = false; onCancel() },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A status line saying where the location fix stands: not permitted, turned off,
 * still searching, or fixed. When the user can act on it, a button calling
 * [LocationUi.onFix] is shown beside the text.
 */
@Composable
private fun LocationStatus(ui: LocationUi, beforeSend: Boolean) {
    val c = Hop.c
    val fix: Fix? = ui.fix
    // Order matters: a missing permission is reported before location being off, and both before
    // the fix state. The first failing check wins, and only these first two offer an action
    // button.
    val (text, color, actionLabel) = when {
        !ui.hasPermission -> Triple(
            tr("Brak zgody na lokalizację."), c.amber, tr("Zezwól"),
        )
        !ui.locationOn -> Triple(
            tr("Lokalizacja w telefonie jest wyłączona."), c.amber, tr("Włącz"),
        )
        // While searching, no button is offered because there is nothing for the user to do. The
        // wording depends on whether the SOS has gone out yet.
        fix == null -> Triple(
            if (beforeSend) tr(
                "Szukam GPS… Wyślij SOS od razu — pozycja dojdzie później.",
            ) else tr(
                "Szukam GPS… Wyślę pozycję, gdy ją ustalę.",
            ),
            c.inkSecondary, null,
        )
        else -> {
            // The accuracy suffix is left off when accuracyMeters is null. For a value of 12 the
            // suffix shows "±12 m" appended to the fixed-position text.
            val acc = fix.point.accuracyMeters?.let { tr(" · dokładność ±{0} m", it) } ?: ""
            Triple(tr("Pozycja ustalona") + acc, c.inkSecondary, null)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Polite live region: the status changes while the screen is open.
        Text(
            text,
            color = color,
            style = Hop.t.bodyS,
            modifier = Modifier.weight(1f).semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
        if (actionLabel != null) {
            Spacer(Modifier.width(8.dp))
            // Clipping comes before clickable, so the press ripple stays inside the rounded
            // corners.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Radius.s))
                    .border(c.hairline, c.lineStrong, RoundedCornerShape(Radius.s))
                    .clickable(role = Role.Button, onClick = ui.onFix)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) { Text(actionLabel, color = c.inkPrimary, style = Hop.t.label) }
        }
    }
}
