package app.hop.android.voice.wifi

import android.net.wifi.p2p.WifiP2pManager

/** Run `then` on success AND on failure. */
class DoneListener(private val then: () -> Unit) : WifiP2pManager.ActionListener {
    override fun onSuccess() = then()
    /**
     * The failure reason is dropped; then runs either way, so a chain of calls never stalls.
     */
    override fun onFailure(reason: Int) = then()
}
