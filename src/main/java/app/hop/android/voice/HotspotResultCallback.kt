/*
 * Hands the first hotspot result to the waiting coroutine; the shared flag makes every later
 * result a no-op.
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class HotspotResultCallback(private val resumed: Ref.BooleanRef, private val cont: CancellableContinuation<RoomHostWifi.Result>) : (RoomHostWifi.Result) -> Unit {

    override fun invoke(r: RoomHostWifi.Result) {

        // A continuation can be resumed only once and a second resume would throw, so results
        // after the first are dropped.
        if (!resumed.element) {

            resumed.element = true

            cont.resume(r)

        }

    }

}
