package app.hop.android.ui.screens

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import app.hop.android.i18n.tr
import app.hop.android.model.BroadcastItem
import app.hop.android.partner.PartnerUi
import app.hop.android.partner.SponsoredPostUi

// Replaces the row's semantics with one spoken description. Rows whose author
// name is unverified announce it as "name given by the author" together with
// a not-a-verified-partner warning.
private fun Modifier.broadcastRowSemantics(
    item: BroadcastItem,
    ui: PartnerUi?,
    headline: String,
    distance: String,
    unverifiedName: Boolean,
    timeStr: String,
    senderName: String,
    onMessageAuthor: () -> Unit,
): Modifier = clearAndSetSemantics {
    // Branch order matters: another user's post with a partner UI is read as verified even when
    // unverifiedName is true, while the user's own posts always fall through to the later
    // branches.
    val a11yLabel = when {
        // Someone else's post from a verified partner.
        !item.mine && ui != null -> {
            val company = ui.displayName
            tr("Ogłoszenie zweryfikowanego partnera, w pobliżu. {0}. {1}. {2}.",
                company, item.text, headline.replaceFirstChar { it.uppercase() }) +
                " " + distance + "."
        }
        unverifiedName -> {
            // The byline replaces senderName, so an unverified name is never spoken without its
            // author-given marker.
            val byline = tr("nazwa podana przez autora: {0}", item.author.name)
            val unverifiedTag = tr("Uwaga: nie jest zweryfikowanym partnerem.")
            // Empty when resemblesPartner is null; otherwise it follows the unverified warning.
            val resemblanceAddendum = item.author.resemblesPartner
                ?.let { " " + tr("Nazwa przypomina partnera „{0}”, ale ten autor nie ma certyfikatu Appifi.", it) }
                .orEmpty()
            // The warning and resemblance note are spoken before the post text.
            tr("Publiczne ogłoszenie, nieszyfrowane. Od {0}, {1}. {2}. {3}.",
                byline, timeStr, unverifiedTag + resemblanceAddendum + " " + item.text,
                headline.replaceFirstChar { it.uppercase() })
        }
        else -> {
            val announcement = tr("Publiczne ogłoszenie, nieszyfrowane. Od {0}, {1}. {2}. {3}.",
                senderName, timeStr, item.text, headline.replaceFirstChar { it.uppercase() })
            // The author's warning is not read out on the user's own posts.
            val warningAddendum = item.author.warning
                ?.takeUnless { item.mine }
                ?.let { " $it" }
                .orEmpty()
            // An empty addendum leaves the announcement unchanged.
            announcement + warningAddendum
        }
    }
    contentDescription = a11yLabel
    // Lets assistive-technology users start a private message to a partner author.
    if (!item.mine && ui != null) {
        // Uses the same condition as the first branch, so the action exists only on verified
        // partner posts by others.
        customActions = listOf(
            CustomAccessibilityAction(
                label = tr("Napisz prywatnie do autora"),
                action = { onMessageAuthor(); true }
            )
        )
    }
}

private sealed class CardOpen {
    data class News(val msg: NewsMessage) : CardOpen()
    data class Broadcast(val item: BroadcastItem) : CardOpen()
}

private enum class Hidden {
    None,
    ThisSession,
    Permanently,
}
