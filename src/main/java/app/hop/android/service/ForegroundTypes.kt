package app.hop.android.service

import android.content.pm.ServiceInfo

/** The foreground-service types MeshService runs under. */
object ForegroundTypes {
    /**
     * None before API 29 (types did not exist); otherwise the mesh radios' connected-device type,
     * plus location while SOS tracking is on. Both are declared on MeshService in the manifest.
     */
    fun of(sdk: Int, location: Boolean): Int {
        if (sdk < 29) return 0
        val base = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        return if (location) base or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else base
    }
}
