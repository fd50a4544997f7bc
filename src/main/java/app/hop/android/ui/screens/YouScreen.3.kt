package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.MeshSettings
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space
import app.hop.core.model.StrangerPolicy

// Wiersz wyboru zasady dla nieznajomych; zaznaczona opcja dostaje ptaszek.
@Composable
private fun RowScope.StrangerPolicyOption(policy: StrangerPolicy, settings: MeshSettings, colors: HopColors) {
    Column(Modifier.weight(1f)) {
        Text(strangerLabel(policy), color = colors.inkPrimary, style = Hop.t.bodyStrong)
        Text(strangerHint(policy), color = colors.inkSecondary, style = Hop.t.bodyS)
    }
    // Only the option equal to the current setting is checked.
    if (policy == settings.strangers) {
        Glyph(G.CHECK, colors.ice, size = 20.dp)
    }
}

@Composable
private fun ProfileEditor(colors: HopColors, state: HopUiState, settings: MeshSettings, controller: HopController, editing: MutableState<String?>) {
    // W\u0142asne bufory pisania; do magazynu trafiaj\u0105 dopiero po Zapisz.
    val name = remember { mutableStateOf(state.selfName) }
    // A missing status starts as an empty field, and that empty string is what updateProfile
    // receives.
    val status = remember { mutableStateOf(state.selfStatus ?: "") }
    // Pe\u0142ne imi\u0119 i nazwisko \u2014 opcjonalne, wysy\u0142ane tylko zweryfikowanym znajomym.
    val fullName = remember { mutableStateOf(state.selfFullName ?: "") }
    Text(
        tr("Profil"),
        Modifier.semantics { heading() },
        color = colors.inkPrimary,
        style = Hop.t.title,
    )
    Spacer(Modifier.height(Space.s16))
    // U partnera nazwa idzie z certyfikatu, nie z naszego pola.
    if (state.partnerAccount?.paired == true) {
        Text(tr("Nazwa"), color = colors.inkSecondary, style = Hop.t.label)
        Text(state.selfName, color = colors.inkPrimary, style = Hop.t.bodyL)
        Text(
            tr("Nazwa z certyfikatu. Zmienisz j\u0105 w panelu partnera \u2014 zmiana wymaga akceptacji Appifi."),
            color = colors.inkTertiary, style = Hop.t.bodyS,
        )
    } else {
        Field(tr("Nazwa"), name.value, 40) { name.value = it }
    }
    Spacer(Modifier.height(Space.s12))
    Field(tr("Status (opcjonalnie)"), status.value, 80) { status.value = it }
    Spacer(Modifier.height(8.dp))
    Text(
        if (settings.hidden) tr("Ukrywasz si\u0119 przed obcymi: nazw\u0119 i status widz\u0105 tylko znajomi.")
        else tr("Nazwa i status s\u0105 publiczne \u2014 widzi je ka\u017cdy telefon w pobli\u017cu. Mo\u017cesz to zmieni\u0107 w Prywatno\u015bci."),
        color = colors.inkTertiary, style = Hop.t.bodyS,
    )
    Spacer(Modifier.height(Space.s16))
    Field(tr("Imi\u0119 i nazwisko (widoczne tylko dla zweryfikowanych znajomych)"), fullName.value, 80) { fullName.value = it }
    Spacer(Modifier.height(8.dp))
    Text(
        tr("Opcjonalne. Wysy\u0142ane zaszyfrowane tylko osobom, z kt\u00f3rymi zweryfikowali\u015bcie si\u0119 nawzajem kodem QR \u2014 nigdy w publicznej karcie."),
        color = colors.inkTertiary,
        style = Hop.t.bodyS,
    )
    Spacer(Modifier.height(Space.s12))
    Text("ID " + state.selfFingerprint, color = colors.inkSecondary, style = Hop.t.dataMono)
    Spacer(Modifier.height(Space.s16))
    val save = tr("Zapisz")
    // The lambda reads the buffers when it runs, so it saves what is typed at click time. It is
    // rebuilt whenever state changes, so the full-name check compares against the current stored
    // value.
    val saveAction = remember(controller, state) { {
        // Called on every save, even if nothing changed. For a paired partner the name buffer
        // keeps its starting value, state.selfName, because no field edits it.
        controller.updateProfile(name.value, status.value)
        // A blank or whitespace-only full name becomes null, so clearing the field clears the
        // stored name.
        val fn = fullName.value.trim().ifEmpty { null }
        // Pe\u0142ne imi\u0119 zapisujemy tylko, gdy si\u0119 zmieni\u0142o.
        if (fn != state.selfFullName) controller.setFullName(fn)
        // Setting editing to null closes the editor once both writes are issued.
        editing.value = null
    } }
    // Save stays disabled while the name is blank. For a partner this depends only on the
    // certificate name.
    PrimaryButton(save, saveAction, Modifier.fillMaxWidth(), enabled = name.value.isNotBlank())
}
