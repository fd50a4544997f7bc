package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.ListRow
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

// Lists the blocked contacts and lets the user unblock each one.
@Composable
fun BlockedScreen(
    state: HopUiState,
    onBack: () -> Unit,
    onUnblock: (String) -> Unit,
) {
    // Only the contacts that are marked as blocked.
    val blocked = state.contacts.filter { it.blocked }
    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack = onBack) {
            Text(tr("Zablokowane kontakty"))
        }
        Hairline()
        // With no blocked contacts this message shows and the loop below draws nothing.
        if (blocked.isEmpty()) {
            Text(
                tr("Nikogo nie zablokowano."),
                style = Hop.t.body,
                color = Hop.c.inkSecondary,
                modifier = Modifier.padding(Space.margin),
            )
        }
        // Every row, the last included, gets a hairline beneath it.
        blocked.forEach { c ->
            ListRow(onClick = null) {
                NodeAvatar(c.name, size = 36.dp)
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the name all width left in the row, which pushes the unblock
                // action to the row's end.
                Text(
                    c.name,
                    style = Hop.t.bodyStrong,
                    color = Hop.c.inkPrimary,
                    modifier = Modifier.weight(1f),
                )
                // The contact's key, not its display name, goes to onUnblock, so two contacts
                // sharing a name are still told apart.
                TextAction(tr("Odblokuj"), onClick = { onUnblock(c.key) })
            }
            Hairline()
        }
    }
}
