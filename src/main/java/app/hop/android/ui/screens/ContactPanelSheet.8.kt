/*
 * Renders parts of the contact settings sheet. Destructive turns the model's actions into
 * full-width buttons that report the tapped action through onAction, then adds a note about
 * blocking. ToggleLine draws a labelled switch row, and Note draws small secondary text. None of
 * these keep state; every change goes out through the callbacks.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.verify.ContactPanel

/**
 * "Panel kontaktu" — the per-contact settings sheet.
 *
 * The destructive buttons (block / unverify / remove / delete) each hand a
 * [ContactPanel.Action] back to the caller.
 */

@Composable
private fun Destructive(model: ContactPanel.Model, onAction: (ContactPanel.Action) -> Unit) {
    val c = Hop.c
    // UNBLOCK is not offered here.
    for (action in model.actions.filterNot { it == ContactPanel.Action.UNBLOCK }) {
        when (action) {
            ContactPanel.Action.BLOCK -> SecondaryButton(
                tr("Zablokuj"), { onAction(action) }, Modifier.fillMaxWidth(), textColor = c.redText,
            )
            // This is the only button without redText, so it uses SecondaryButton's default text
            // colour.
            ContactPanel.Action.UNVERIFY -> SecondaryButton(
                tr("Cofnij weryfikację"), { onAction(action) }, Modifier.fillMaxWidth(),
            )
            ContactPanel.Action.REMOVE_CONTACT -> SecondaryButton(
                tr("Usuń kontakt"), { onAction(action) }, Modifier.fillMaxWidth(), textColor = c.redText,
            )
            ContactPanel.Action.DELETE_CHAT -> SecondaryButton(
                tr("Usuń rozmowę"), { onAction(action) }, Modifier.fillMaxWidth(), textColor = c.redText,
            )
            // This branch keeps the when exhaustive over the enum. The filter above means it never
            // runs.
            ContactPanel.Action.UNBLOCK -> {}
        }
        // The spacer follows every button, including the last, which leaves an 8dp gap above the
        // note.
        Spacer(Modifier.height(8.dp))
    }
    // The note is always shown, even when no actions are offered.
    Text(
        tr("Zablokowana osoba nie może do Ciebie pisać. Jej zaszyfrowane wiadomości do innych nadal są przekazywane — tak działa mesh."),
        style = Hop.t.bodyS, color = c.inkTertiary,
    )
}

@Composable
private fun ToggleLine(text: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) lets the label take the remaining width, which pushes the toggle to the row's
        // end.
        Text(text, style = Hop.t.bodyStrong, color = Hop.c.inkPrimary, modifier = Modifier.weight(1f))
        // The label doubles as the toggle's content description for accessibility.
        HopToggle(on = on, onChange = onChange, contentDescription = text)
    }
}

@Composable
private fun Note(text: String) {
    Text(
        text, style = Hop.t.bodyS, color = Hop.c.inkSecondary,
        modifier = Modifier.padding(top = 4.dp),
    )
}
