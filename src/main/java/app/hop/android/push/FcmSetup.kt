package app.hop.android.push

import android.content.Context
import android.util.Log
import app.hop.android.BuildConfig
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Firebase Cloud Messaging, set up by hand from the BuildConfig values (no google-services file). */
object FcmSetup {
    private const val TAG = "HopPush"

    /** False while any FCM value is still the `YOUR_…` placeholder. */
    val configured: Boolean
        get() = listOf(
            BuildConfig.FCM_API_KEY, BuildConfig.FCM_APP_ID,
            BuildConfig.FCM_PROJECT_ID, BuildConfig.FCM_SENDER_ID,
        ).none { it.isBlank() || it.startsWith("YOUR_") }

    fun playServices(ctx: Context): Boolean = runCatching {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

    /** Initialises the default FirebaseApp once. */
    @Synchronized
    fun init(ctx: Context) {
        if (!configured || FirebaseApp.getApps(ctx).isNotEmpty()) return
        val options = FirebaseOptions.Builder()
            .setApiKey(BuildConfig.FCM_API_KEY)
            .setApplicationId(BuildConfig.FCM_APP_ID)
            .setProjectId(BuildConfig.FCM_PROJECT_ID)
            .setGcmSenderId(BuildConfig.FCM_SENDER_ID)
            .build()
        FirebaseApp.initializeApp(ctx, options)
    }

    /** The current FCM token, or null when it cannot be had. */
    suspend fun token(ctx: Context): String? {
        if (!configured) return null
        return try {
            init(ctx)
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            Log.w(TAG, "no FCM token: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Deletes the token, so the relay's copy stops waking this phone. */
    suspend fun forget(ctx: Context) {
        if (!configured) return
        try {
            init(ctx)
            FirebaseMessaging.getInstance().deleteToken().await()
        } catch (e: Exception) {
            Log.w(TAG, "FCM token not deleted: ${e.javaClass.simpleName}")
        }
    }
}
