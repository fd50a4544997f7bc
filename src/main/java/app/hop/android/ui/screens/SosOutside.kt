/*
 * Builds the text of an SOS SMS and opens it in the user's own SMS app or opens the dialer with
 * 112, through implicit intents. OutsideHop shows these actions in a Compose panel. The contact
 * list belongs to the caller: the panel only reads it and reports changes through onAdd and
 * onRemove. Picked contacts go from the system picker through readPickedPhone to onAdd. The SMS
 * body comes from the smsBody lambda, which runs only when the SMS button is tapped, and is then
 * passed to openSosSms. Local showEditor state shows or hides the sheet for editing the list.
 */
package app.hop.android.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.hop.android.SmsContact
import app.hop.android.i18n.tr
import app.hop.android.model.timeLabel
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.model.GeoPoint
import java.util.Locale

// SOS poza zasięgiem HOP: „Zadzwoń 112” (zawsze) + „SMS z pozycją” do listy
// osobistych zaufanych numerów (lokalnie, edytor w arkuszu). SMS wychodzi z
// APLIKACJI SMS użytkownika (ACTION_SENDTO) — nic nie wysyła po cichu w tle,
// nie potrzebuje uprawnień.

/// Czysta, testowalna treść SMS-a SOS: „potrzebuję pomocy”, opcjonalnie treść,
/// współrzędne (brak → „pozycja nieznana” - nie udajemy zer), accuracy/świeżość,
/// deep-link do mapy, bateria.
fun sosSmsText(text: String?, location: GeoPoint?, locatedAtMs: Long?, batteryPct: Int?): String = buildString {
    append(tr("SOS (HOP): potrzebuję pomocy."))
    // The quoted text is trimmed and placed in typographic quotes. It is skipped entirely when it
    // is null or blank.
    if (!text.isNullOrBlank()) append(" \u201e").append(text.trim()).append("\u201d.")
    if (location != null) {
        // Locale.ROOT always gives a dot as the decimal separator, so the comma between latitude
        // and longitude stays unambiguous. Five decimals are kept, for example 52.2297 becomes
        // "52.22970".
        val lat = "%.5f".format(Locale.ROOT, location.latitude)
        val lon = "%.5f".format(Locale.ROOT, location.longitude)
        append(tr(" Moja pozycja: {0}, {1}", lat, lon))
        // The accuracy part appears only when accuracyMeters is non-null. The fix time is written
        // only inside that parenthesis, so locatedAtMs is dropped when accuracy is missing.
        location.accuracyMeters?.let { acc ->
            append(" (\u00b1").append(acc).append(" m")
            // Milliseconds are turned into whole seconds before timeLabel, for example
            // 1700000000123 becomes 1700000000.
            if (locatedAtMs != null) append(", ").append(timeLabel(locatedAtMs / 1000)).append(')') else append(')')
        }
        // The map link reuses the same formatted strings, so it always matches the coordinates
        // shown in the text.
        append(" https://maps.google.com/?q=").append(lat).append(',').append(lon)
    } else {
        // No coordinates are written when the location is unknown.
        append(tr(" Pozycja nieznana."))
    }
    // The check is for null only, so a reading of 0 is still printed as "0%".
    if (batteryPct != null) {
        append(
            tr(" Bateria {0}%.", batteryPct)
        )
    }
    append(tr(" Jeśli możesz, zadzwoń pod 112."))
}

/// Otwiera aplikację SMS z adresatami i treścią. Przez ACTION_SENDTO ``smsto:`` — bez
/// uprawnień, wysyłka zostaje u użytkownika.
fun openSosSms(context: Context, contacts: List<SmsContact>, body: String) {
    // Every character except digits and '+' is removed, so "+48 600-100-200" becomes
    // "+48600100200". Recipients are separated by ';'. An empty list yields a bare "smsto:" with
    // no recipients.
    val numbers = contacts.joinToString(";") { it.number.filter { c -> c.isDigit() || c == '+' } }
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$numbers")).putExtra("sms_body", body)
    // If no app handles the intent, startActivity throws. The failure is reported to the user
    // with a toast.
    runCatching { context.startActivity(intent) }.onFailure {
        Toast.makeText(context, tr("Nie można otworzyć aplikacji SMS. Zadzwoń pod 112."), Toast.LENGTH_LONG).show()
    }
}

/// Otwiera dialer z wpisanym numerem 112 (bez samego dzwonienia, bez uprawnień).
fun dial112(context: Context) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"))
    // Unlike openSosSms, a failure here is swallowed without any message.
    runCatching { context.startActivity(intent) }
}

@Composable
fun OutsideHop(
    contacts: List<SmsContact>,
    onAdd: (SmsContact) -> Unit,
    onRemove: (SmsContact) -> Unit,
    /// Treść SMS-a, liczona w chwili wysyłki.
    smsBody: () -> String,
    /// Biały nagłówek zamiast inkPrimary (np. na ciemnym tle).
    light: Boolean = false,
) {
    val c = Hop.c
    val context = LocalContext.current
    var showEditor by remember { mutableStateOf(false) }
    // If the picker returns no data URI, as when the user cancels, nothing happens. If
    // readPickedPhone returns null, onAdd is not called. Duplicates are not checked here.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val uri = res.data?.data ?: return@rememberLauncherForActivityResult
        readPickedPhone(context, uri)?.let(onAdd)
    }
    // The lambda is rebuilt only when the launcher changes. The explicit Unit makes its type () ->
    // Unit.
    val pick = remember(picker) {
        {
            // Picking from the phone CONTENT_URI returns a single phone-number row, which is the
            // row readPickedPhone queries.
            picker.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            Unit
        }
    }

    val onBg = if (light) Color.White else c.inkPrimary

    Column(
        modifier = Modifier.padding(horizontal = Space.margin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            tr("Także poza HOP"),
            color = onBg,
            style = Hop.t.bodyStrong,
        )
        Spacer(Modifier.height(4.dp))
        // The line is built from a translated prefix, the names joined with ", " and a translated
        // suffix. With no contacts, it asks the user to add people instead.
        val receiver = if (contacts.isEmpty()) {
            tr("Dodaj osoby do SMS z Twoją pozycją. SMS nie jest szyfrowany.")
        } else {
            tr("SMS do: ") + contacts.joinToString(", ") { it.name } +
                tr(". SMS nie jest szyfrowany.")
        }
        Text(
            receiver,
            color = c.inkSecondary,
            style = Hop.t.bodyS,
        )
        Spacer(Modifier.height(Space.s12))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PrimaryButton(
                tr("Zadzwoń 112"),
                { dial112(context) },
                Modifier.weight(1f),
            )
            // With an empty list, the second button opens the picker directly. Once contacts
            // exist, the button sends the SMS, and adding more goes through the editor sheet.
            if (contacts.isEmpty()) {
                SecondaryButton(
                    tr("Dodaj osoby"),
                    { pick() },
                    Modifier.weight(1f),
                )
            } else {
                SecondaryButton(
                    tr("SMS z pozycją"),
                    { openSosSms(context, contacts, smsBody()) },
                    Modifier.weight(1f),
                )
            }
        }
        if (contacts.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            TextAction(
                tr("Zmień listę osób do SMS"),
                { showEditor = true },
                c.inkSecondary,
                Hop.t.label,
            )
        }
    }

    // The sheet sits outside the Column. Dismissing it resets showEditor.
    if (showEditor) {
        HopSheet({ showEditor = false }) {
            Text(
                tr("Osoby do SMS SOS"),
                color = c.inkPrimary,
                style = Hop.t.title,
            )
            Spacer(Modifier.height(Space.s12))
            // Rows follow the caller's list as given. After onRemove, the change appears only when
            // the caller supplies an updated list.
            contacts.forEach { contact ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Glyph(G.ALARM, c.inkSecondary, size = 18.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(contact.name, color = c.inkPrimary, style = Hop.t.bodyStrong)
                        Text(contact.number, color = c.inkSecondary, style = Hop.t.bodyS)
                    }
                    IconTap(
                        G.TRASH,
                        tr("Usuń {0}", contact.name),
                        { onRemove(contact) },
                        c.inkSecondary,
                    )
                }
            }
            Spacer(Modifier.height(Space.s12))
            SecondaryButton(
                tr("Dodaj z kontaktów"),
                { pick() },
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tr("Numery są zapisane tylko w tym telefonie."),
                color = c.inkTertiary,
                style = Hop.t.bodyS,
            )
        }
    }
}

/// Czyta (imię, numer) wybranego kontaktu. Null przy porażce/braku numeru.
private fun readPickedPhone(context: Context, uri: Uri): SmsContact? = runCatching {
    // The projection order fixes the column indexes: 0 is the name and 1 is the number.
    context.contentResolver.query(
        uri,
        arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
        null,
        null,
        null,
    )?.use { cur ->
        if (!cur.moveToFirst()) return@use null
        // A missing or blank display name falls back to a generic translated label.
        val name = cur.getString(0)?.takeIf { it.isNotBlank() } ?: tr("Kontakt")
        val number = cur.getString(1).orEmpty()
        // A blank number returns null, so no contact is added. The name is capped at 40 characters
        // and the number at 32. A null cursor, an empty cursor or any thrown exception all end as
        // null through runCatching.
        if (number.isBlank()) null else SmsContact(name.take(40), number.take(32))
    }
}.getOrNull()
