/*
 * Shows a live back-camera preview and hands its frames to a QrAnalyzer on one background thread;
 * each decoded text is posted back to the main executor for the caller's callback. If the device
 * lacks a camera feature, or an earlier setup failed, a note is shown instead of the preview.
 * Setup waits on the CameraX provider future. Its listener runs on the main executor, binds the
 * preview and the analysis to the lifecycle owner, and sets the failed state on any exception.
 * Disposal marks the run as disposed, unbinds the camera and stops the analysis thread.
 */
package app.hop.android.ui.components

import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop
import java.util.concurrent.Executors

/**
 * Camera preview that reads QR codes (CameraX + [QrAnalyzer]); each decoded text goes to
 * [onResult] on the main thread. Without a camera, or when the camera can't be opened, it shows a
 * short note instead. The caller asks for the camera permission first.
 */
@Composable
fun QrScanner(onResult: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    var failed by remember { mutableStateOf(false) }
    // The analyzer is built once inside the effect, but reading through this delegate means it
    // always calls the latest onResult, even after a recomposition passes a new lambda.
    val deliver by rememberUpdatedState(onResult)
    if (!hasCamera || failed) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                tr("Aparat jest niedostępny."),
                style = Hop.t.body, color = Hop.c.inkSecondary, textAlign = TextAlign.Center,
                modifier = Modifier.padding(24.dp),
            )
        }
        return
    }
    val preview = remember { PreviewView(context) }
    AndroidView({ preview }, modifier)
    // Keyed on the lifecycle owner: a new owner disposes this run, which unbinds the camera, and
    // then binds again to the new owner.
    DisposableEffect(owner) {
        val main = ContextCompat.getMainExecutor(context)
        val analysisThread = Executors.newSingleThreadExecutor()
        val future = ProcessCameraProvider.getInstance(context)
        var provider: ProcessCameraProvider? = null
        // Set by onDispose. The listener checks it so that a provider arriving after the screen
        // has left binds nothing.
        var disposed = false
        future.addListener({
            if (disposed) return@addListener
            try {
                val p = future.get().also { provider = it }
                val useCase = Preview.Builder().build().also { it.surfaceProvider = preview.surfaceProvider }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisThread, QrAnalyzer { text -> main.execute { deliver(text) } })
                // Clears any use cases still bound from an earlier run before the new preview and
                // analysis are bound.
                p.unbindAll()
                p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, useCase, analysis)
            } catch (_: Exception) {
                // This is Compose state, so the next recomposition takes the note branch above,
                // which removes this effect and runs its onDispose.
                failed = true
            }
        }, main)
        onDispose {
            disposed = true
            // Null when the future has not delivered the provider yet; in that case there is
            // nothing to unbind.
            provider?.unbindAll()
            analysisThread.shutdown()
        }
    }
}
