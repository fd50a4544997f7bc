package app.hop.android.voice.net

import java.io.IOException
import java.net.DatagramSocket
import java.net.Socket

/**
 * Creates and binds the room's sockets. The defaults build a plain TCP socket and leave the
 * UDP socket as it is.
 */
interface SocketBinder {
    @Throws(IOException::class)
    fun bindUdp(socket: DatagramSocket) {}

    /**
     * The socket is unconnected; callers connect it themselves.
     */
    fun tcp(): Socket = Socket()

    companion object {
        val DEFAULT: SocketBinder = object : SocketBinder {}
    }
}
