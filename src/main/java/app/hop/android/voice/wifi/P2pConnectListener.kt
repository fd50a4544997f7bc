package app.hop.android.voice.wifi

import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

/** Connect ActionListener: logs an accepted connect and reports a refused one. */
class P2pConnectListener(private val onFailed: (attemptedConnect: Boolean) -> Unit) :
    WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Log.i("HopWifiDirect", "p2p connect accepted")
    }

    override fun onFailure(reason: Int) {
        Log.w("HopWifiDirect", "p2p connect: ${WifiDirectPlan.failureLabel(reason)}")
        // The true flag tells the caller that a connect was actually attempted before it was
        // refused.
        onFailed(true)
    }
}
