/*
 * Renders one row of the request list: the summary at the given index as a chat row, then a
 * hairline divider inset 76dp from the start edge.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.hop.android.model.ChatSummary
import app.hop.android.ui.components.Hairline

internal class RequestsItemContent(
    private val items: List<ChatSummary>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Remembered per onOpen and summary, so recompositions reuse one click action until either
        // of them changes.
        val openAction = remember(onOpen, p) { RequestOpenAction(onOpen, p) }
        ChatRow(p, onClick = openAction)
        Hairline(Modifier.padding(start = 76.dp))
    }
}
