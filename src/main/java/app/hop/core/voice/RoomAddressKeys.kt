package app.hop.core.voice

/**
 * Стабильные ключи адреса отправителя для admission/rate-limit и анти-спуфа.
 *
 * IPv4-mapped IPv6 (`::ffff:a.b.c.d`) схлопывается в IPv4, чтобы один хост не получал две
 * независимые квоты через нативный IPv6-сокет; link-local держит зону, чтобы не склеить разные
 * интерфейсы.
 */
object RoomAddressKeys {

    /**
     * Ключ **admission + rate-limit**:
     *  - 4 байта → IPv4 в точечной записи; не 4 и не 16 байт → `?`;
     *  - IPv4-mapped `::ffff:a.b.c.d` → IPv4;
     *  - link-local → полный `<hex IPv6>[%zone]`;
     *  - остальной IPv6 → первые 8 байт (/64), так что смена адреса внутри /64 не даёт новой квоты.
     */
    fun admissionKey(address: ByteArray, scope: String? = null): String {
        // A 4-byte array is taken as IPv4 at once. Any size other than 4 or 16 yields "?", so all
        // such senders share one key.
        if (address.size == 4) return ipv4(address, 0)
        if (address.size != 16) return "?"
        // This is checked before link-local, so `::ffff:a.b.c.d` gets exactly the key of the plain
        // 4-byte `a.b.c.d`.
        if (isMapped(address)) return ipv4(address, 12)
        if (isLinkLocal(address)) return full(address, scope)
        // Example: 2001:db8:0:1::5 becomes "2001:0db8:0000:0001::/64". Groups are zero-padded to 4
        // digits and never compressed.
        return hex(address, 0, 8) + "::/64"
    }

    /**
     * Ключ **анти-спуфа**: IPv4 или IPv4-mapped → IPv4, иначе ПОЛНЫЙ `<hex IPv6>`; зона
     * добавляется только у link-local.
     */
    fun sourceKey(address: ByteArray, scope: String? = null): String {
        if (address.size == 4) return ipv4(address, 0)
        if (address.size != 16) return "?"
        if (isMapped(address)) return ipv4(address, 12)
        // A scope on a global address is dropped, so one address seen through different interfaces
        // gives one key.
        return full(address, if (isLinkLocal(address)) scope else null)
    }

    private fun isMapped(a: ByteArray): Boolean {
        // The prefix is ten zero bytes followed by 0xFF 0xFF.
        for (i in 0 until 10) if (a[i] != 0.toByte()) return false
        return a[10] == 0xFF.toByte() && a[11] == 0xFF.toByte()
    }

    /**
     * This matches fe80::/10: the first byte is 0xFE and the top two bits of the second byte are
     * 10, so 0x80..0xBF.
     */
    private fun isLinkLocal(a: ByteArray): Boolean =
        (a[0].toInt() and 0xFF) == 0xFE && (a[1].toInt() and 0xC0) == 0x80

    private fun ipv4(a: ByteArray, off: Int): String =
        (off until off + 4).joinToString(".") { (a[it].toInt() and 0xFF).toString() }

    /**
     * Each group reads two bytes, so `to - from` must be even and `to` must be within the array.
     */
    private fun hex(a: ByteArray, from: Int, to: Int): String =
        (from until to step 2).joinToString(":") { i ->
            (((a[i].toInt() and 0xFF) shl 8) or (a[i + 1].toInt() and 0xFF)).toString(16)
                .padStart(4, '0')
        }

    /** Полный `<16 байт IPv6>[%zone]` без сжатия `::`. */
    private fun full(a: ByteArray, scope: String?): String =
        hex(a, 0, 16) + if (scope.isNullOrEmpty()) "" else "%$scope"
}
