package app.hop.android.share

/** Text helpers for the share flow: file names, fingerprints and sizes. */
internal object ShareText {
    const val WEBSITE = "https://share-app.example"
    const val PLAY_PACKAGE = "com.android.vending"
    const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * This is stored in colonHex form. sameCert ignores colons and case when comparing it.
     */
    const val OFFICIAL_CERT_SHA256 =
        "1A:6E:C8:89:67:68:70:98:F0:74:41:2E:DB:41:9B:EC:AE:4F:A2:2E:91:35:93:13:ED:BD:2F:C8:B8:DA:69:52"

    /** Builds the APK file name from the version, keeping only ASCII letters, digits and `._-`. */
    fun apkFileName(versionName: String?): String {
        // A null version or one with nothing left after filtering falls back to "HOP.apk". The
        // 32-character cap applies after filtering, so "1.2 beta" gives "HOP-1.2beta.apk".
        val safe = (versionName ?: "")
            .filter { (it.isLetterOrDigit() && it < '\u0080') || it == '.' || it == '_' || it == '-' }
            .take(32)
        return if (safe.isEmpty()) "HOP.apk" else "HOP-$safe.apk"
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending, so -1 gives "ff" rather than
     * "ffffffff".
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /** The conventional fingerprint format (`04:3E:…`): upper-case hex bytes joined by colons. */
    fun colonHex(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }

    /** Splits a fingerprint into readable groups. */
    fun grouped(hex: String, size: Int = 4): String = hex.chunked(size).joinToString(" ")

    /** True when both fingerprints match, ignoring case and colons. */
    fun sameCert(a: String?, b: String?): Boolean =
        a != null && b != null && a.replace(":", "").equals(b.replace(":", ""), ignoreCase = true)

    /** Decimal megabytes or kilobytes, rounded, never below 1 KB. */
    fun size(bytes: Long): String =
        if (bytes >= 1_000_000) "${(bytes + 500_000) / 1_000_000} MB"
        else "${maxOf(1, (bytes + 500) / 1_000)} KB"

}
