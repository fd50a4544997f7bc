/*
 * Shows one contact's panel inside a dismissable sheet, built from the contact's flags and the
 * app's settings. ContactPanel.of turns those inputs into one model that the header, action row,
 * expanded section and lower block all read, so they agree on what to show. The expand state is
 * shared between Actions, which toggles it, and Expanded, which renders the chosen section. Saving
 * a nickname also collapses that section. The whole column is height-capped and scrolls when its
 * content is taller.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import app.hop.android.model.ContactUi
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.theme.Space
import app.hop.android.verify.ContactPanel

/**
 * The contact panel
 */
@Composable
fun ContactPanelSheet(
    state: HopUiState,
    contact: ContactUi,
    isStranger: Boolean,
    onDismiss: () -> Unit,
    onNickname: (String) -> Unit,
    onVerify: () -> Unit,
    onHideFrom: (Boolean) -> Unit,
    onHideFromStrangers: (Boolean) -> Unit,
    onAction: (ContactPanel.Action) -> Unit,
    isEditable: Boolean = false,
    onHideToggle: (Boolean) -> Unit = {},
    onDetails: () -> Unit = {},
    onExtra: (() -> Unit)? = null,
) {
    // The model is rebuilt on each recomposition from the current contact and state; discoverable
    // is true only when selfFullName is non-null.
    val model = ContactPanel.of(ContactPanel.Input(
        verified = contact.verified,
        hasContact = contact.isContact,
        friend = contact.friend,
        blocked = contact.blocked,
        hiddenFromNetwork = contact.hiddenFrom,
        mutual = contact.mutual,
        isStranger = isStranger,
        networkHidden = state.settings.hidden,
        discoverable = state.selfFullName != null,
    ))
    // 88% of the window height left over after the system bars.
    val maxHeight = with(LocalDensity.current) {
        // containerSize and the insets are in pixels, so the sum is scaled by 0.88 before toDp.
        // For example, 2400 px with 100 px top and 60 px bottom bars gives 2240 × 0.88 = 1971.2
        // px, which is 716.8 dp at density 2.75.
        val height = LocalWindowInfo.current.containerSize.height
        val systemBars = WindowInsets.systemBars
        (height - (systemBars.getTop(this) + systemBars.getBottom(this))).times(0.88f).toDp()
    }
    // Reset whenever the contact changes.
    var expand by remember(contact.key) { mutableStateOf(Expand.NONE) }
    HopSheet(onDismiss = onDismiss) {
        val scroll = rememberScrollState()
        // The height cap comes before verticalScroll, so content taller than maxHeight scrolls
        // inside the sheet.
        Column(
            modifier = Modifier.heightIn(max = maxHeight).verticalScroll(scroll),
        ) {
            Header(state, contact, model)
            Spacer(Modifier.height(Space.s20))
            // Tapping the section that is already open closes it, and tapping another replaces it,
            // so at most one section is open.
            Actions(contact, model,
                expanded = expand,
                onExpand = { expand = if (expand == it) Expand.NONE else it },
                onDismiss = onDismiss,
                onAction = onAction,
                onHideToggle = onHideToggle,
                onExtra = onExtra,
                onVerify = onVerify)
            // onSave passes the nickname to onNickname first and only then collapses the section.
            Expanded(expand, contact, model,
                isEditable = isEditable,
                onSave = { onNickname(it); expand = Expand.NONE },
                onDetails = onDetails)
            Spacer(Modifier.height(Space.s20))
            Block(null, padding = 0.dp) {
                // scope hands Block's receiver scope to the lower panel.
                ContactPanelSheetBlock(
                    model = model,
                    ui = contact,
                    state = state,
                    onHideFrom = onHideFrom,
                    onHideFromStrangers = onHideFromStrangers,
                    onAction = onAction,
                    scope = this,
                )
            }
        }
    }
}
