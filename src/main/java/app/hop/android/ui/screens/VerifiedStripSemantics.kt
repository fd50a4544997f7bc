/*
 * Gives a strip tile the button role and a single spoken label.
 */
package app.hop.android.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi

internal class VerifiedStripSemantics(
    private val p: ContactUi,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Button
        // Joins the name, the translated suffix, a comma and space, then reachLabel's text; the
        // suffix follows the name directly.
        semantics.contentDescription =
            "${p.name}${tr(", zweryfikowany kontakt")}, ${reachLabel(p)}"
    }
}
