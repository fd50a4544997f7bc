package app.hop.android.share

/** The steps shown while serving over Wi-Fi. */
internal enum class WifiStep { NETWORK, LINK }
