package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.ChipSize
import app.hop.android.ui.components.PartnerAvatar
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius

// Preview of the partner header: an avatar beside the partner name and a verified-partner chip.
@Composable
private fun PartnerHeaderPreview(displayName: String, accentRole: String) {
    val h = Hop.c
    // Clip and border take the same RoundedCornerShape, so the fill and the hairline share
    // corners; clipping before background keeps the fill inside them, and padding comes last so
    // the 12dp inset sits inside the border.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.s))
            .background(h.surface1)
            .border(1.dp, h.lineHair, RoundedCornerShape(Radius.s))
            .padding(12.dp),
    ) {
        PartnerAvatar(name = displayName, role = accentRole, size = 36.dp, shape = 14.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(displayName, style = Hop.t.titleS, color = h.inkPrimary)
            // Centering vertically lines up the chip and the smaller label text despite their
            // different heights.
            Row(verticalAlignment = Alignment.CenterVertically) {
                PartnerChip(tr("Zweryfikowany partner"), ChipSize.M)
                // Only the label is passed through tr; the " · " separator is prepended
                // untranslated.
                Text(
                    text = " · " + tr("obok"),
                    style = Hop.t.labelS, color = h.cyan,
                )
            }
        }
    }
}
