package app.hop.android.voice.wifi

import android.net.wifi.p2p.WifiP2pManager

/** Runs [close] whether the call succeeds or fails. */
class P2pCloseListener(private val close: Runnable) : WifiP2pManager.ActionListener {
    /**
     * The outcome is ignored, so a refused call still runs close and teardown can go on.
     */
    override fun onSuccess() = close.run()
    override fun onFailure(reason: Int) = close.run()
}
