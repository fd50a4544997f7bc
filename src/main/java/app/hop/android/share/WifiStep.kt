package app.hop.android.share

/** The steps shown while serving over Wi-Fi. */
enum class WifiStep { NETWORK, LINK }
