package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

@Composable
private fun IdentityCard(state: HopUiState, modifier: Modifier, onEdit: () -> Unit, onVerify: () -> Unit) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.m)
    // Modifier order matters here: the first padding sits outside the background and border,
    // acting as a margin, while the last padding insets the content inside them. The end inset is
    // only 4.dp, so the pen icon sits close to the card edge.
    Column(
        modifier
            .padding(horizontal = Space.s16)
            .fillMaxWidth()
            .background(c.surface1, shape)
            .border(c.hairline, c.lineHair, shape)
            .padding(start = Space.s16, top = Space.s16, end = 4.dp, bottom = Space.s12),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IdentityHero(state.selfName)
            Spacer(Modifier.width(12.dp))
            // Name, status and full name form one clickable heading, so screen readers announce
            // them together and tapping the text edits the profile just like the pen icon.
            Column(
                Modifier
                    .weight(1f)
                    .clickable(role = Role.Button, onClickLabel = tr("Edytuj profil"), onClick = onEdit)
                    .semantics(mergeDescendants = true) { heading() }
                    .padding(vertical = 4.dp),
            ) {
                Text(state.selfName, style = Hop.t.title, color = c.inkPrimary,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A null status shows a placeholder so the row never collapses.
                Text(
                    state.selfStatus ?: tr("Bez statusu"), style = Hop.t.bodyS, color = c.inkSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The lock row appears only when a full name is set.
                state.selfFullName?.let { full ->
                    Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Glyph(G.LOCK, c.inkTertiary, size = 12.dp)
                        Spacer(Modifier.width(4.dp))
                        Text(full, style = Hop.t.labelS, color = c.inkSecondary,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            IconTap(G.PEN, tr("Edytuj profil"), onEdit, c.inkSecondary)
        }
        Spacer(Modifier.height(Space.s12))
        // The end padding makes up for the card's narrow 4.dp end inset, keeping the button clear
        // of the right edge.
        PrimaryButton(
            tr("Dodaj lub zweryfikuj"), onVerify,
            Modifier
                .padding(end = Space.s12)
                .fillMaxWidth(),
            leadingIcon = G.QR,
        )
    }
}
