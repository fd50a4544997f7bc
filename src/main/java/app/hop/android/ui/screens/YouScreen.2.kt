/*
 * Builds the "You" settings screen and a few reusable settings rows. YouScreen reads UI
 * preferences from a collected state flow and settings from the controller, then lays out its
 * sections. The language and stranger rows only set a local picker key. Two modal sheets keyed on
 * that key write the chosen value back through prefs or the controller, then clear the key to
 * close. WhatsNewScreen shows translated release notes in a sheet, and the toggle and
 * blocked-contact rows are standalone pieces that take their colors from the caller.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.ListRow
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors
import app.hop.android.ui.theme.Space
import app.hop.core.model.StrangerPolicy

// ── Settings: You ───────────────────────────────────────────────────────────────

@Composable
fun YouScreen(controller: HopController, versionName: String, sansUnreadSeen: Set<String>, onMarkSansSeen: (Set<String>) -> Unit, onSaveIdentity: (String) -> Boolean, identityQr: ByteArray?, onBack: () -> Unit) {
    val c = Hop.c
    val settings = controller.settings
    val prefs = controller.prefs
    // collectAsState makes this screen recompose whenever prefs change, so ui.language, and with
    // it the language check mark, follows each prefs.update.
    val ui = prefs.state.collectAsState().value
    // Which picker sheet is open; choosing an option closes it (null).
    var picker by remember { mutableStateOf<String?>(null) }
    CascadeColumn(Modifier.fillMaxSize()) {
        SettingsFrame(title = tr("Ty"), onBack = onBack, colors = c) {
            identitySection(controller, c, onSaveIdentity, identityQr)
            myNumberSection(controller, c)
            // The strings "lang" and "strangers" must match the keys tested by the ModalSheet
            // visibility checks below, or tapping the row opens nothing.
            ListRow({ picker = "lang" }) {
                Text(tr("Język"), Modifier.weight(1f), style = Hop.t.bodyStrong, color = c.inkPrimary)
            }
            ListRow({ picker = "strangers" }) {
                Text(tr("Wiadomości od nieznajomych"), Modifier.weight(1f), style = Hop.t.bodyStrong, color = c.inkPrimary)
            }
            storeForwardSection(c, controller.settings, controller)
            profileSection(controller, c)
            requestSection(controller, c)
            // Sections appear top to bottom in the order they are called here.
            aboutSection(c, versionName)
        }
    }
    ModalSheet(visible = picker == "lang", onDismiss = { picker = null }) {
        Text(tr("Język"), Modifier.semantics { heading() }, color = c.inkPrimary, style = Hop.t.title)
        Spacer(Modifier.height(Space.s12))
        // system is null when the phone's language code has no entry in NAMES; the label then
        // fills its placeholder with an empty string.
        val system = I18n.NAMES[I18n.system()]
        // "" follows the phone's language.
        (listOf("" to tr("Jak w telefonie ({0})", system ?: "")) + I18n.NAMES.entries.map { it.key to it.value }).forEach { (code, label) ->
            ListRow(
                {
                    // Storing the code and then clearing picker applies the choice and closes the
                    // sheet in one tap. For example, picking the first row stores "" and moves the
                    // check mark to that row.
                    prefs.update { it.copy(language = code) }
                    picker = null
                },
                Modifier.semantics { contentDescription = label + (if (code == ui.language) tr(", wybrane") else "") },
            ) {
                Text(label, Modifier.weight(1f), style = Hop.t.bodyStrong, color = c.inkPrimary)
                // The check mark and the ", wybrane" suffix in the content description use the
                // same comparison, so what is seen and what is announced always agree.
                if (code == ui.language) Glyph(G.CHECK, c.ice, size = 20.dp)
            }
        }
    }
    ModalSheet(visible = picker == "strangers", onDismiss = { picker = null }) {
        Text(tr("Wiadomości od nieznajomych"), Modifier.semantics { heading() }, color = c.inkPrimary, style = Hop.t.title)
        Spacer(Modifier.height(4.dp))
        Text(tr("Nieznajomi to osoby spoza Twoich zweryfikowanych kontaktów."), style = Hop.t.bodyS, color = c.inkSecondary)
        Spacer(Modifier.height(Space.s12))
        // There is one row per StrangerPolicy entry, in declaration order, so a new enum value
        // shows up here without changes to this screen.
        StrangerPolicy.entries.forEach { policy ->
            ListRow(
                {
                    // copy replaces only the strangers field and keeps every other setting as it
                    // was.
                    controller.updateSettings { it.copy(strangers = policy) }
                    picker = null
                },
                Modifier.semantics { contentDescription = strangerLabel(policy) + (if (policy == settings.strangers) tr(", wybrane") else "") },
            ) {
                Text(strangerLabel(policy), Modifier.weight(1f), style = Hop.t.bodyStrong, color = c.inkPrimary)
                // This compares against the settings read at the top of YouScreen during this
                // composition.
                if (policy == settings.strangers) Glyph(G.CHECK, c.ice, size = 20.dp)
            }
        }
    }
}

private val letterRegex = "\\p{L}".toRegex()

@Composable
fun WhatsNewScreen(onDismiss: () -> Unit) {
    val c = Hop.c
    // The sheet is always visible, so the caller closes it by no longer composing this screen when
    // onDismiss fires. The back arrow and the sheet dismissal both go through that callback.
    ModalSheet(visible = true, onDismiss = onDismiss) {
        SettingsFrame(title = tr("Co nowego"), onBack = onDismiss, colors = c) {
            // The version shown comes from BuildConfig, not from a parameter.
            SectionLabel(tr("WERSJA {0}", com.nivellen.hop.BuildConfig.VERSION_NAME), c)
            com.nivellen.hop.UiColumn {
                Text(tr("co nowego: load: v2"), style = Hop.t.bodyStrong, color = c.inkPrimary)
                Text(tr("co nowego: load: reach-note"), style = Hop.t.bodyS, color = c.inkSecondary)
            }
            Spacer(Modifier.height(Space.s12))
            SectionLabel(tr("WCZEŚNIEJ W TEJ SERII"), c)
            com.nivellen.hop.UiColumn {
                Text(tr("co nowego: load: ranger"), style = Hop.t.bodyStrong, color = c.inkPrimary)
                Text(tr("co nowego: load: ranger-l2"), style = Hop.t.bodyS, color = c.inkSecondary)
                Text(tr("co nowego: load: store-forward"), style = Hop.t.bodyS, color = c.inkSecondary)
                Text(tr("co nowego: load: removal"), style = Hop.t.bodyS, color = c.inkSecondary)
            }
        }
    }
}

/**
 * Callers pass label untranslated, because it goes through tr at each use: the icon, the text and
 * both content descriptions.
 */
@Composable
fun PremiumEarthToggle(label: String, checked: Boolean, onChecked: (Boolean) -> Unit, colors: HopColors) = Row(
    Modifier.fillMaxWidth().clickable { onChecked(!checked) }.semantics { role = Role.Switch; contentDescription = tr(label) }.padding(vertical = Space.s4),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The icon shape and its tint both switch on checked, so the on state can be seen without
    // reading the pill.
    Glyph(if (checked) G.EARTH else G.PAGE, if (checked) colors.earth else colors.inkSecondary, "tryb ${tr(label)}", size = 18.dp)
    Spacer(Modifier.width(Space.s8))
    Text(tr(label), style = Hop.t.body, color = colors.inkPrimary, modifier = Modifier.weight(1f))
    // The row and the pill both call onChecked(!checked), so tapping either one flips the same
    // value. The pill has its own "label: on/off" description so screen readers announce the
    // current state.
    HighlightPill(if (checked) tr("wł.") else tr("wył."), checked, onClick = { onChecked(!checked) }, leadingVector = if (checked) IconEarth else null, colors = colors, modifier = Modifier.semantics { this.contentDescription = "${tr(label)}: ${tr(if (checked) "wł." else "wył.")}" })
}

@Composable
fun BlockedContactRow(blocked: BlockedContactDisplay, onUnblock: () -> Unit, colors: HopColors) {
    Row(Modifier.fillMaxWidth().padding(vertical = Space.s12), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s12)) {
        MonogramAvatar(blocked.initials, alive = blocked.alive, colors = colors, size = 38.dp, fontSize = 14.sp)
        // weight(1f) gives the name and fingerprint column all the leftover width, which keeps the
        // unblock pill at the right edge.
        UiColumn(Modifier.weight(1f)) {
            Text(blocked.name, style = Hop.t.body, color = colors.inkPrimary)
            Text(blocked.fingerprint, style = Hop.t.monoS, color = colors.inkSecondary)
        }
        // Only this pill triggers onUnblock, because the row itself has no click handler.
        GhostPill(tr("Odblokuj"), onClick = onUnblock, colors = colors)
    }
}
