package app.hop.android.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher

/** The bottom-bar cell whose description starts with [label] (a badge may follow it). */
fun isTab(label: String) = SemanticsMatcher("tab $label") {
    it.config.getOrNull(SemanticsProperties.Role) == Role.Tab &&
        it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()?.startsWith(label) == true
}
