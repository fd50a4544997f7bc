package app.hop.android.ui.voice

import android.os.Build

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.RoomItem

// RoomsAllScreen: a header, a search field and the list of rooms filtered by the search text.
@Composable
fun RoomsAllScreen(rooms: List<RoomItem>, onBack: () -> Unit, onJoin: (RoomItem) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes and state restoration.
    val state = rememberSaveable { mutableStateOf("") }
    // True on API 29 and later; each row receives it.
    val z = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val c = Hop.c
    val colors = c
    // Trimmed, so surrounding spaces do not affect matching and a whitespace-only query shows
    // every room.
    val query = state.value.trim()
    // A room matches when its name, language, description or host name contains the query
    val list = if (query.isBlank()) {
        rooms
    } else {
        // Null language or description fields are dropped before matching, and matching ignores
        // case, so "en" finds "English".
        rooms.filter { source ->
            listOfNotNull(
                source.name,
                source.language,
                source.description,
                source.host.name
            ).any { target ->
                target.contains(query, ignoreCase = true)
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(c.bgBase),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BackHeader(onBack) {
            Text(
                tr("Pokoje głosowe w pobliżu"),
                color = c.inkPrimary,
                style = Hop.t.titleS
            )
            Unit
        }
        Box(
            Modifier
                .padding(horizontal = Space.margin, vertical = 8.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(
                    colors.surface1,
                    RoundedCornerShape(14.dp)
                )
                .border(
                    width = colors.hairline,
                    color = colors.lineStrong,
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The hint checks the untrimmed text, so typing only spaces hides it while the list
            // stays unfiltered.
            if (state.value.isEmpty()) {
                Text(
                    tr("Szukaj pokoju lub języka…"),
                    color = colors.inkTertiary,
                    style = Hop.t.body
                )
            }
            // Input is cut to 40 characters, so longer pasted text is silently truncated.
            BasicTextField(
                value = state.value,
                onValueChange = { state.value = it.take(40) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = tr("Szukaj pokoju lub języka…") },
                textStyle = Hop.t.body.copy(color = colors.inkPrimary),
                singleLine = true,
                cursorBrush = SolidColor(colors.cyan)
            )
        }
        Hairline()
        // weight(1f) gives the list all height left below the header and search field.
        LazyColumn(
            modifier = Modifier.weight(1f)
        ) {
            // Shown both when nothing matches and when rooms is empty; the items call below then
            // adds no rows.
            if (list.isEmpty()) {
                item(key = null, contentType = null) {
                    roomsAllScreenEmptyItem(colors, state)
                }
            }
            // Room keys must be unique within the filtered list, because LazyColumn rejects
            // duplicate keys.
            items(
                count = list.size,
                key = { `index`: Int -> list[`index`].key },
                contentType = { `index`: Int -> null }
            ) { index ->
                roomsAllScreenRow(list[index], z, onJoin)
            }
        }
    }
}
