package app.hop.android.model

/** The stages of the user's own SOS. */
enum class MySosStage { QUEUED, SPREADING, WAITING, REACHED, CANCELLED }
