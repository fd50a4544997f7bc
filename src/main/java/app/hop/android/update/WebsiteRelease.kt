package app.hop.android.update

/** Opis wydania z podpisanego manifestu (pole "latest"). */
data class WebsiteRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val sizeMb: Int,
    val released: String,
)
