package app.hop.android.ui.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.hop.android.i18n.tr
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space

/**
 * Reading value during composition recomposes this row whenever the query changes.
 */
private fun queryText(state: MutableState<String>): String = state.value

// Empty-result row of the rooms list: a hint, plus a clear action while a search is active.
@Composable
private fun LazyItemScope.RoomsEmptyItem(colors: HopColors, state: MutableState<String>) = Column(
    modifier = Modifier.padding(Space.margin), verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // A whitespace-only query counts as no search and gets the general hint; otherwise the query
    // is shown trimmed.
    val text = when {
        queryText(state).isBlank() ->
            tr("Nikt w pobliżu nie prowadzi pokoju głosowego.")
        else -> tr("Brak pokoi pasujących do „{0}”.", queryText(state).trim() )
    }
    Text(text, style = Hop.t.body, color = colors.inkSecondary)
    // Same blank test as the text choice, so the clear action appears exactly with the no-match
    // message.
    if (queryText(state).isNotBlank()) {
        TextAction(tr("Wyczyść"), { setSearchQuery(state, "") }, colors.blue)
    }
}
