/*
 * Shows the room's join link as a large QR code for others to scan. On entry the effect forces the
 * window to full brightness and keeps the screen on, after saving the previous brightness for the
 * returned restore. The bitmap is built from `qrLink` and remembered per link. A null link shows a
 * not-ready message instead.
 */
package app.hop.android.ui.voice

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.VoiceSessionUi

/**
 * The room's QR code, full screen on white with the screen at full brightness and kept on, so
 * others can scan it from a distance. Leaving restores the screen ([RestoreScreenState]).
 */
@Composable
fun RoomQrFullScreen(session: VoiceSessionUi, onBack: () -> Unit) {
    val view = LocalView.current
    DisposableEffect(Unit) {
        // A context that is not an Activity gives no window, so brightness is left alone and the
        // saved value is null.
        val window = (view.context as? Activity)?.window
        // The old brightness is read before the override, so it can be put back on exit.
        val old = window?.attributes?.screenBrightness
        view.keepScreenOn = true
        // The attributes are assigned back to the window because changing the copy alone does not
        // apply it.
        window?.attributes = window?.attributes?.also { it.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL }
        RestoreScreenState(view, window, old)
    }
    val link = session.qrLink
    // The bitmap is rebuilt only when the link changes, not on every recomposition.
    val qr = remember(link) { link?.let { RoomPoster.qrBitmap(it, 720).asImageBitmap() } }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        BackHeader(onBack) {}
        Column(
            Modifier.fillMaxSize().padding(Space.margin),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixed dark colors are used because the background is always white, whatever the app
            // theme is.
            Text(session.roomName, color = Color(0xFF0E1A33), style = Hop.t.title, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Space.s16))
            if (qr != null) {
                Image(
                    qr, tr("Kod QR pokoju {0}", session.roomName),
                    Modifier.fillMaxWidth().aspectRatio(1f), filterQuality = FilterQuality.None,
                )
                Spacer(Modifier.height(Space.s16))
                Text(tr("Zeskanuj aparatem telefonu"), color = Color(0xFF0E1A33), style = Hop.t.bodyStrong)
                // The password itself is never shown next to the code; only a note that one is
                // needed.
                if (session.passwordProtected) Text(tr("Hasło poda organizator."), color = Color(0xFF56627C), style = Hop.t.body)
            } else {
                Text(tr("Kod pokoju jeszcze nie jest gotowy."), color = Color(0xFF56627C), style = Hop.t.body)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
