/*
 * Lays out the pending contact requests from the UI state under a back header, adding a notice
 * when there are none. Row content and the open callback come from RequestsItemContent, and the
 * lazy list keys each row by the request's contact key.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

/** Pending contact requests; opening one shows the conversation with accept / reject. */
@Composable
fun RequestsScreen(state: HopUiState, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val requests = state.requests
    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack = onBack) { askForContactText() }
        Hairline()
        // The notice is drawn above the list, not in place of it. With zero requests the
        // LazyColumn still takes the remaining height but draws no rows.
        if (requests.isEmpty()) {
            Text(
                tr("Nie masz próśb o kontakt."),
                style = Hop.t.body, color = Hop.c.inkSecondary,
                modifier = Modifier.padding(Space.margin),
            )
        }
        LazyColumn(Modifier.weight(1f)) {
            // The second and third arguments are the per-index key and content type. Keying by
            // contact key lets Compose keep each row's state when requests ahead of it are added
            // or removed.
            items(requests.size, RequestKeyLambda({ it.contact.key }, requests), RequestsContentTypeAt(RequestNullKey, requests)) { i ->
                RequestsItemContent(requests, onOpen)(this, i)
            }
        }
    }
}
