/*
 * Shows one contact in a bottom sheet with folds for details, verification, privacy and
 * block-or-delete actions. Each recomposition re-reads the contact from state, and
 * ContactPanel.model supplies the header pair and the trustedNames flag. The privacy mode is local
 * state, and every toggle goes through setPrivacy, which updates that state before reporting to
 * onPrivacyFirst.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockFold
import app.hop.android.ui.components.G
import app.hop.android.ui.theme.Hop
import app.hop.android.verify.ContactPanel

@Composable
internal fun ContactPanelSheet(
    initialOpen: ContactUi,
    state: HopUiState,
    onClose: () -> Unit,
    onRename: (String, String) -> Unit,
    onAction: (ContactPanel.Action) -> Unit,
    onPrivacyFirst: (previous: String, nickname: String?) -> Unit,
) {
    // Looks the open contact up by id in the current state, falling back to the initial one.
    val open = derivedStateOf { state.contacts.firstOrNull { it.id == initialOpen.id } ?: initialOpen }
    val contact = open.value
    // The model is rebuilt only when one of these four fields changes, so changes to any other
    // contact field reuse the cached model.
    val model = remember(contact.id, contact.key, contact.trustedKey, contact.name) { ContactPanel.model(contact) }

    // Order matters: verified wins over fpDiffers, so a trusted, verified contact with a differing
    // fingerprint still reads "verified". Untrusted contacts get null.
    val trustState = when {
        !contact.trusted -> null
        contact.verified -> "verified"
        contact.fpDiffers -> "key-changed"
        else -> "pending"
    }

    // This resets whenever the id or nickname changes. A non-null nickname starts in "first",
    // otherwise "auto".
    var privacyMode by remember(contact.id, contact.nickname) {
        mutableStateOf(if (contact.nickname != null) "first" else "auto")
    }

    HopSheet(onDismiss = onClose) {
        HopSheetHeader(eyebrow = model.first, headline = model.second, onClose = onClose)
        HopSheetScroll {
            HopSheetVoice(trustState = trustState)
            Block {
                BlockFold(G.INFO, tr("Szczegóły")) {
                    Details(state, contact, model)
                }
                // The verification block is only shown when the model trusts names.
                if (model.trustedNames) {
                    BlockDivider()
                    BlockFold(G.CHECK, tr("Weryfikacja"), verifiedDate(contact), tint = Hop.c.cyan) {
                        Verification(model, contact)
                    }
                }
                BlockDivider()
                BlockFold(G.EYE, tr("Prywatność")) {
                    // Both callbacks pass the current privacyMode as prev, so setPrivacy can tell
                    // whether "auto" is a real change.
                    Privacy(
                        contact,
                        model,
                        { setPrivacy(contact, it, onPrivacyFirst, privacyMode) { m -> privacyMode = m } },
                        { setPrivacy(contact, it, onPrivacyFirst, privacyMode) { m -> privacyMode = m } },
                    )
                }
                BlockDivider()
                BlockFold(G.TRASH, tr("Zablokuj lub usuń"), null, Hop.c.redText, Hop.c.redText) {
                    Destructive(model, onAction)
                }
            }
        }
    }
}

/**
 * The local mode is updated before the callback. Choosing "auto" calls onPrivacyFirst(name, "")
 * only when leaving "first", and does nothing if already "auto". Choosing "first" always calls it
 * with nickname ?: autonym, plus the nickname.
 */
internal fun setPrivacy(
    contact: ContactUi,
    first: Boolean,
    onPrivacyFirst: (previous: String, nickname: String?) -> Unit,
    prev: String,
    update: (String) -> Unit,
) {
    val next = if (first) "first" else "auto"
    update(next)
    when (next) {
        "auto" -> if (prev == "first") onPrivacyFirst(contact.name, "")
        "first" -> onPrivacyFirst(contact.nickname ?: contact.autonym, contact.nickname)
    }
}
