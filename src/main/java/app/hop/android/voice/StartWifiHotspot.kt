package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Starts the room's hotspot through [wifi] and suspends until it reports its [RoomHostWifi.Result].
 * Only the first reported result resumes the caller.
 */
suspend fun startWifiHotspot(wifi: RoomHostWifi): RoomHostWifi.Result = suspendCancellableCoroutine { cont ->

    var resumed = false

    // The flag starts false, so the first reported result always resumes the caller.
    wifi.start(HotspotResultCallback(Ref.BooleanRef().apply { element = resumed }, cont))

}
