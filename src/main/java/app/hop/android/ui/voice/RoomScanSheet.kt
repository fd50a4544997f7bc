/*
 * Shows a sheet where the user supplies a voice room link, either by scanning a QR code or by
 * pasting the link by hand. Camera permission is read once when the sheet first composes and is
 * asked for on entry. After that, only the launcher's result updates it, and the scanner appears
 * only while it is granted. Both the scanner and the paste field route values through handle. A
 * value that passes RoomLink.looksLikeRoomLink goes to onLink trimmed. Any other value sets an
 * error message, which is shown below both modes.
 */
package app.hop.android.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.QrScanner
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.screens.Field
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import app.hop.core.voice.RoomLink

/** Arkusz do zeskanowania kodu QR lub wklejenia linku pokoju głosowego. */
@Composable
fun RoomScanSheet(
    onLink: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Hop.c
    val context = LocalContext.current
    // The initial value is remembered, so later recompositions do not re-query the permission.
    var hasCamera by remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // The result overwrites hasCamera, so a denial brings back the explanation and the retry
    // button.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCamera = granted }
    var error by remember { mutableStateOf<String?>(null) }
    var manual by remember { mutableStateOf(false) }
    var link by remember { mutableStateOf("") }

    // Keyed on Unit, so this runs only when the sheet enters composition. It skips the prompt when
    // permission is already granted.
    LaunchedEffect(Unit) { if (!hasCamera) launcher.launch(Manifest.permission.CAMERA) }

    // The check sees the raw value, while onLink receives the trimmed one. Scanned and pasted text
    // are treated alike.
    fun handle(value: String) {
        if (RoomLink.looksLikeRoomLink(value)) onLink(value.trim())
        else error = tr("To nie jest kod pokoju HOP.")
    }

    HopSheet(onDismiss) {
        Text(tr("Zeskanuj kod pokoju"), style = Hop.t.title, color = c.inkPrimary)
        Spacer(Modifier.height(Space.s12))
        if (!manual) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(Radius.s))
                    .background(c.bgVoid),
                contentAlignment = Alignment.Center,
            ) {
                if (hasCamera) {
                    // Each scan result goes through handle, so every non-matching code sets the
                    // error instead of closing the sheet.
                    QrScanner(onResult = { handle(it) }, modifier = Modifier.fillMaxSize())
                } else {
                    Column(
                        Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            tr("Aparat jest potrzebny tylko do zeskanowania kodu."),
                            style = Hop.t.body,
                            color = c.inkSecondary,
                        )
                        Spacer(Modifier.height(Space.s12))
                        // Lets the user ask again after a denial, without leaving the sheet.
                        SecondaryButton(tr("Zezwól na aparat"), {
                            launcher.launch(Manifest.permission.CAMERA)
                        })
                    }
                }
            }
            TextAction(
                tr("Wklej link zamiast skanować"),
                onClick = { manual = true },
                color = c.inkSecondary,
                style = Hop.t.body,
            )
        } else {
            // RoomLink.MAX_LENGTH is passed to Field together with the current text; each edit
            // replaces link.
            Field(tr("Link pokoju (https://rooms.example/r#…)"), link, RoomLink.MAX_LENGTH) { link = it }
            Spacer(Modifier.height(8.dp))
            // The button is disabled while link is empty or whitespace only, so this path never
            // sends a blank value to handle.
            PrimaryButton(
                tr("Dalej"),
                onClick = { handle(link) },
                modifier = Modifier.fillMaxWidth(),
                enabled = link.isNotBlank(),
            )
        }
        // The polite live region lets accessibility services announce the message when it appears,
        // without cutting off current speech.
        error?.let {
            Text(
                it,
                style = Hop.t.bodyStrong,
                color = c.redText,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}
