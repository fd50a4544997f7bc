package app.hop.android.real

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.hop.android.i18n.tr

/**
 * Runtime permissions the mesh radios and notifications need. Camera and microphone are asked
 * for by their own screens.
 */
object Permissions {
    /** The set to request on this SDK. */
    fun required(): List<String> = when {
        Build.VERSION.SDK_INT >= 33 -> listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        Build.VERSION.SDK_INT >= 31 -> listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** The part of [required] not granted yet. */
    fun missing(ctx: Context): List<String> =
        required().filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /** A name the user understands. */
    fun label(permission: String): String = when (permission) {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT -> tr("Urządzenia w pobliżu (Bluetooth)")
        Manifest.permission.NEARBY_WIFI_DEVICES -> tr("Urządzenia Wi‑Fi w pobliżu")
        Manifest.permission.POST_NOTIFICATIONS -> tr("Powiadomienia")
        Manifest.permission.ACCESS_FINE_LOCATION -> tr("Lokalizacja")
        else -> permission.substringAfterLast('.')
    }
}
