/*
 * Builds the on-screen texts for the user's own SOS from a MySos snapshot. A cancelled alarm
 * returns early with its own texts. Otherwise the stage comes from the queued flag and reach, and
 * the title and explanation follow that stage. The contacts line appears only when
 * contactsNotified is above zero.
 */
@file:JvmName("MySosCopyKt")

package app.hop.android.model

import app.hop.android.i18n.tr

/**
 * The texts for the current state of [mine].
 *
 * [relayConnected] decides whether the SOS-contacts line ends with the "connect to a relay"
 * qualifier.
 */
fun mySosCopy(mine: MySos, relayConnected: Boolean): MySosCopy {
    val relaySuffix =
        if (relayConnected) "."
        else tr(", gdy tylko połączysz się z przekaźnikiem.")
    // A set cancelledAtSec overrides every other field, so queued and reach are ignored once the
    // alarm is cancelled.
    mine.cancelledAtSec?.let { at ->
        return MySosCopy(
            stage = MySosStage.CANCELLED,
            status = tr("SOS odwołany · {0}", timeLabel(at)),
            title = tr("Twój SOS został odwołany"),
            explanation = tr("Odwołanie rozchodzi się po sieci tak samo jak alarm."),
            footer = null,
            contacts = if (mine.contactsNotified > 0) {
                tr("Kontakty ({0}) dostają odwołanie też prywatnie, przez internet", mine.contactsNotified) +
                    relaySuffix
            } else null,
        )
    }

    val reach = mine.reach
    // Order matters: queued wins over reach, so a queued alarm with reach 3 is still QUEUED. A
    // null reach gives SPREADING, 0 gives WAITING, and any other value gives REACHED.
    val stage = when {
        mine.queued -> MySosStage.QUEUED
        reach == null -> MySosStage.SPREADING
        reach == 0 -> MySosStage.WAITING
        else -> MySosStage.REACHED
    }

    val status = if (mine.queued) tr("SOS czeka na sieć · {0}", timeLabel(mine.atSec))
    else tr("SOS wysłany · {0}", timeLabel(mine.atSec))

    // The else branch only ever sees REACHED, since CANCELLED returned earlier.
    val title = when (stage) {
        MySosStage.QUEUED -> tr("Sieć jeszcze się uruchamia")
        MySosStage.SPREADING -> tr("Twój SOS rozchodzi się po sieci")
        MySosStage.WAITING -> tr("SOS czeka na pierwszy telefon w pobliżu")
        else -> tr("Twój SOS dotarł do")
    }

    val explanation: String? = when (stage) {
        MySosStage.QUEUED -> tr(
            "Wyśle się sam, gdy sieć ruszy — zwykle za kilka sekund. Możesz go jeszcze odwołać."
        )

        MySosStage.SPREADING -> tr("Każdy telefon w zasięgu przekazuje go dalej.")
        else -> null
    }

    // The footer is set for every stage that is not cancelled, including QUEUED.
    val footer = tr("Wysyłamy dalej, gdy pojawią się nowe telefony.")

    val contacts: String? = if (mine.contactsNotified > 0) {
        tr("Kontakty ({0}) dostają alarm też prywatnie, przez internet", mine.contactsNotified) + relaySuffix
    } else null

    return MySosCopy(stage, status, title, explanation, footer, contacts)
}
