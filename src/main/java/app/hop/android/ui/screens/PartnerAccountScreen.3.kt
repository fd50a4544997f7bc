package app.hop.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.hop.android.model.HopController
import app.hop.android.partner.PairProblem
import app.hop.core.partner.PairCodes

/**
 * Connects a partner from the given text. [PairCodes.parse] takes the code out
 * of [raw]; text it cannot read shows the wrong-code problem and returns to the
 * code step. Otherwise the parsed code is sent with [channelCode] and the step
 * follows the outcome.
 */
private fun connectPartner(
    controller: HopController,
    problem: MutableState<PairProblem?>,
    step: MutableState<PairStep>,
    sharedCode: MutableState<String>,
    channelCode: MutableState<String>,
    raw: String,
) {
    // Only a code that parses is ever sent to the server.
    val parsed = PairCodes.parse(raw)
    if (parsed == null) {
        problem.value = PairProblem.WRONG
        step.value = PairStep.CODE
        return
    }
    // A fresh attempt keeps the parsed code and clears any earlier failure.
    sharedCode.value = parsed
    problem.value = null
    // The connecting step is set before the call so the screen shows progress until the callback
    // sets the outcome.
    step.value = PairStep.CONNECTING
    controller.pairPartner(parsed, channelCode.value) { result ->
        if (result == null) {
            step.value = PairStep.SUCCESS
        } else {
            // No channel came up — show the problem and drop back to where the
            // user can pick another method (or, for a bad code, try again).
            problem.value = result
            step.value = if (result == PairProblem.WRONG) PairStep.CODE else PairStep.INTRO
        }
    }
}

/**
 * "Scan their code": open the in-app camera. Clear the notice first so a
 * previous one never carries over. If the camera is not yet allowed, ask for
 * the permission.
 */
private fun scanAndRequestCamera(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    notice: MutableState<String?>,
    step: MutableState<PairStep>,
    granted: MutableState<Boolean>,
) {
    notice.value = null
    step.value = PairStep.SCAN
    // The scan step opens even while the permission is still pending; an already allowed camera
    // skips the request.
    if (!granted.value) launcher.launch(Manifest.permission.CAMERA)
}

/**
 * "Open Settings" on the camera-denied message: if the camera was denied for
 * good, send the user to this app's settings screen so they can re-enable it;
 * otherwise ask for the camera permission again.
 */
private fun onCameraSettingsClick(
    context: Context,
    deniedForever: MutableState<Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (deniedForever.value) {
        // Starting the settings screen may throw if no activity handles the intent; the failure is
        // dropped and the click then does nothing.
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.packageName),
                ),
            )
        }
    } else {
        // Not denied for good, so the system prompt can still appear.
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
}
