package app.hop.android.lock

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Thin wrapper over BiometricPrompt. The app never sees the fingerprint — the OS only hands back the boolean. */
object BiometricGate {

    enum class Availability { AVAILABLE, NOT_SET_UP, UNAVAILABLE }

    fun availability(context: Context): Availability =
        when (BiometricManager.from(context).canAuthenticate(authenticators())) {
            BiometricManager.BIOMETRIC_SUCCESS -> Availability.AVAILABLE
            // Every other status, such as no hardware or a required security update, is reported
            // as UNAVAILABLE.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Availability.NOT_SET_UP
            else -> Availability.UNAVAILABLE
        }

    /**
     * Whether the OS secures this device at all, according to KeyguardManager.
     * Assumed secured when KeyguardManager is unavailable.
     */
    fun deviceSecure(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure ?: true

    /**
     * Fire the OS biometric prompt. [onResult] receives true on success and false on an
     * authentication error or when the prompt cannot be shown.
     */
    fun authenticate(activity: FragmentActivity, title: String, subtitle: String?, onResult: (Boolean) -> Unit) {
        // Callbacks run on the main thread, so onResult may touch UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
                // onAuthenticationFailed is not overridden. A rejected attempt leaves the prompt
                // open, and only an error or cancellation reports false.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(false)
            })
        val builder = BiometricPrompt.PromptInfo.Builder().setTitle(title)
        if (subtitle != null) builder.setSubtitle(subtitle)
        // No negative button is set. BiometricPrompt rejects one when DEVICE_CREDENTIAL is
        // allowed, and the credential option takes its place.
        val info = builder
            .setAllowedAuthenticators(authenticators())
            .build()
        // A prompt that fails to start still reports a result, so the caller is never left waiting.
        runCatching { prompt.authenticate(info) }
            .onFailure { onResult(false) }
    }

    /**
     * API 30+: strong biometrics or the device credential.
     * Below that: weak biometrics or the device credential.
     */
    fun authenticators(sdk: Int = Build.VERSION.SDK_INT): Int = if (sdk >= Build.VERSION_CODES.R) {
        // BIOMETRIC_STRONG combined with DEVICE_CREDENTIAL is not supported below API 30, hence
        // the weak pairing there.
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        @Suppress("DEPRECATION")
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
