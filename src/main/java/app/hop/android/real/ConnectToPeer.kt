package app.hop.android.real

import app.hop.android.i18n.tr
import kotlinx.coroutines.launch

// Connects straight to host:port. A valid address is remembered in the prefs,
// then dialled over the LAN transport; the dial result is handled and published
// on the controller scope.
internal fun RealController.connectToPeer(
    host: String,
    port: Int,
) {
    val address = PeerAddress.of(host, port)
    // An invalid address stops here, before anything is saved to prefs.
    if (address == null) {
        connectStatus = tr("Podaj adres w postaci host:port (port 1\u201365535).")
        return
    }
    // Saved before the transport check, so the address is kept even while the network is starting.
    prefs.update { it.copy(staticPeer = address.toString()) }
    val transport = lan
    if (transport == null) {
        connectStatus = tr("Sie\u0107 jeszcze si\u0119 uruchamia \u2014 spr\u00f3buj za chwil\u0119.")
        return
    }
    connectStatus = tr("\u0141\u0105cz\u0119 z {0}:{1}\u2026", host, port)
    transport.connectTo(host, port) { result ->
        scope.launch {
            onDial(host, port, result)
            publish()
        }
    }
}
