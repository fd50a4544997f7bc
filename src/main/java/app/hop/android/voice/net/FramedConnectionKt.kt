@file:JvmName("FramedConnectionKt")

package app.hop.android.voice.net

import app.hop.core.voice.RoomAddressKeys
import java.net.Inet6Address
import java.net.InetAddress

/** Admission key for a joining peer (see `RoomAddressKeys`). */
fun admissionKey(address: InetAddress?): String =
    address?.let { RoomAddressKeys.admissionKey(it.address, it.scopeOf()) } ?: "?"

/** Source-consistency key: exact address plus scope. */
fun sourceKey(address: InetAddress?): String =
    address?.let { RoomAddressKeys.sourceKey(it.address, it.scopeOf()) } ?: "?"

/** The zone an address is valid in — an interface name or a scope id. */
private fun InetAddress.scopeOf(): String? {
    // Only IPv6 addresses can carry a zone.
    if (this is Inet6Address) {
        // An id of 0 means no zone.
        return scopedInterface?.name ?: scopeId.takeIf { it != 0 }?.toString()
    }
    // IPv4 addresses have no zone, so their keys never include one.
    return null
}
