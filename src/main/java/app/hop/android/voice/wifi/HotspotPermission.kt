/*
 * Picks the runtime permission that joining needs and checks whether the context holds it. On
 * Android 13 (Tiramisu) and later it is NEARBY_WIFI_DEVICES, and before that it is
 * ACCESS_FINE_LOCATION.
 */
package app.hop.android.voice.wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object HotspotPermission {
    fun needed(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

    fun granted(context: Context): Boolean =
        context.checkSelfPermission(needed()) == PackageManager.PERMISSION_GRANTED
}
