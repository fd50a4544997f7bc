package app.hop.android.model

/** The texts shown for a given [MySos] state. */
data class MySosCopy(
    val stage: MySosStage,
    val status: String,
    val title: String,
    val explanation: String?,
    val footer: String?,
    val contacts: String?
)
