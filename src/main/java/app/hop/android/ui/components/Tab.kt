package app.hop.android.ui.components

import app.hop.android.i18n.tr

/** Top-level tabs. */
enum class Tab {
    MESH,
    CHATS,
    SOS,
    NEARBY,
    YOU,
    ;

    // The labels go through the app's translation helper (tr).
    val label: String
        get() =
            when (this) {
                MESH -> tr("Mesh")
                CHATS -> tr("Czaty")
                // SOS bypasses tr, so it reads the same in every language.
                SOS -> "SOS"
                NEARBY -> tr("W pobliżu")
                YOU -> tr("Ty")
            }
}
