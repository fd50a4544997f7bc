package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerAccountUi
import app.hop.android.partner.PartnerStrip
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.ChipSize
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.PartnerAvatar
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.partnerDateTime
import app.hop.android.ui.components.partnerShortDate
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

// ───────────────────────────────────────────────── sparowane ──

@Composable
private fun PairedAccount(
    state: HopUiState,
    ui: PartnerAccountUi,
    controller: HopController,
    onBack: (() -> Unit)?,
) {
    val c = Hop.c
    // nowSec is in seconds but PartnerStrip and the certificate fields use milliseconds. For
    // example, 90 s becomes 90_000 ms.
    val nowMs = state.nowSec * 1000
    // The strip state is computed once per recomposition. It drives both the status strip at the
    // top and the colour of the "valid until" value, so the two always agree.
    val strip = PartnerStrip.of(ui, nowMs)
    // Sheet visibility is held with remember, not rememberSaveable, so a configuration change
    // closes the confirm sheet.
    var confirmDisconnect by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // BackHeader always gets a lambda. With a null onBack, pressing back does nothing.
        BackHeader(onBack = { onBack?.invoke() }) {
            Text(
                tr("Konto partnera"), color = c.inkPrimary, style = Hop.t.titleS,
            )
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // The status strip appears only when the strip state is not OK. Its click handler is
            // empty here.
            if (strip != PartnerStrip.OK) {
                PartnerStatusStrip(ui, nowMs) {}
                Spacer(Modifier.height(Space.s8))
            }

            // Nagłówek konta.
            Row(
                Modifier
                    .padding(horizontal = Space.margin)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.s))
                    .background(c.partnerDim)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null displayName becomes an empty string. The logo hash comes from
                // selfPartner, not from ui.
                PartnerAvatar(
                    displayName = ui.displayName ?: "",
                    logoHash = state.selfPartner?.logoHash,
                    size = 44.dp,
                )
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        ui.displayName ?: "", color = c.inkPrimary, style = Hop.t.titleS,
                    )
                    // The verified chip depends on the certificate being valid at nowMs, not just
                    // on its presence.
                    if (ui.valid(nowMs)) {
                        PartnerChip(tr("Zweryfikowany partner"), ChipSize.M)
                    }
                    ui.legalName?.let {
                        Text(it, color = c.inkSecondary, style = Hop.t.bodyS)
                    }
                }
            }

            SectionLabel(
                tr("Certyfikat"),
                Modifier.padding(start = Space.margin, top = Space.s24, bottom = Space.s8),
            )

            // Pola certyfikatu i odnowienie.
            Column(
                Modifier.padding(horizontal = Space.margin),
            ) {
                // The expiry date turns amber whenever the strip state is not OK. It uses the same
                // value as the strip above.
                ui.expiresAtMs?.let {
                    KeyValue(
                        tr("Ważny do"), partnerDateTime(it), mono = true,
                        valueColor = if (strip == PartnerStrip.OK) c.inkPrimary else c.amber,
                    )
                }
                ui.lastRenewalMs?.let { KeyValue(tr("Ostatnie odnowienie"), partnerDateTime(it), mono = true) }
                ui.deviceName?.let { KeyValue(tr("Urządzenie"), it) }
                // The fingerprint is uppercased for display only.
                ui.keyFingerprint?.let { KeyValue(tr("Odcisk klucza"), it.uppercase(), mono = true) }

                Spacer(Modifier.height(Space.s12))
                // Taps while ui.renewing is true are ignored, so a second tap during a renewal
                // never sends another renewPartnerNow call. The button itself stays enabled; only
                // its label changes.
                SecondaryButton(
                    if (ui.renewing) tr("Odnawiam…") else tr("Odnów teraz"),
                    onClick = { if (!ui.renewing) controller.renewPartnerNow() },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The renewal error appears only while renewProblem is non-null.
                ui.renewProblem?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        tr("Nie udało się odnowić: {0}. Spróbujemy ponownie automatycznie.", it),
                        color = c.amber, style = Hop.t.bodyS,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    tr("Odnawia się sam raz na dobę, gdy jest internet — także gdy internet w HOP jest wyłączony. To telefon firmy."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
            }

            // Ogłoszenia internetowe aktywne teraz na koncie.
            Spacer(Modifier.height(Space.s16))
            Hairline()
            SectionLabel(
                tr("Ogłoszenia przez internet"),
                Modifier.padding(start = Space.margin, top = Space.s20, bottom = Space.s8),
            )
            Column(Modifier.padding(horizontal = Space.margin)) {
                Text(
                    tr("Tu widać ogłoszenia aktywne teraz. Te w moderacji i odrzucone sprawdzisz w panelu partnera."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
                Spacer(Modifier.height(Space.s8))
                // This empty-state text is the only content when there are no posts; the loop
                // below then draws nothing.
                if (ui.posts.isEmpty()) {
                    Text(
                        tr("Nie masz teraz aktywnych ogłoszeń przez internet."),
                        color = c.inkSecondary, style = Hop.t.body,
                    )
                }
                for (post in ui.posts) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A post without a title shows its text instead. weight(1f) with a single
                        // ellipsized line keeps the end-date label visible on narrow screens.
                        Text(
                            post.title ?: post.text, color = c.inkPrimary, style = Hop.t.body,
                            modifier = Modifier.weight(1f), maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        // RoundedCornerShape(50) is a 50 percent corner radius, so the 8 dp square
                        // becomes a circle.
                        Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(c.cyan))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            tr("Aktywne do {0}", partnerShortDate(post.endsAtMs)),
                            color = c.inkSecondary, style = Hop.t.label,
                        )
                    }
                }
            }

            Spacer(Modifier.height(Space.s16))
            Hairline()
            SectionLabel(
                tr("Jak Cię widzą"),
                Modifier.padding(start = Space.margin, top = Space.s20, bottom = Space.s8),
            )
            Column(Modifier.padding(horizontal = Space.margin)) {
                Text(
                    tr("Nazwa z certyfikatu. Zmienisz ją w panelu partnera — zmiana wymaga akceptacji Appifi."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    tr("Ukrywanie przed obcymi jest wyłączone: partner zawsze pokazuje nazwę z certyfikatu."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
            }

            Spacer(Modifier.height(Space.s20))
            Hairline()
            SecondaryButton(
                tr("Odłącz ten telefon"),
                onClick = { confirmDisconnect = true },
                modifier = Modifier.padding(Space.margin).fillMaxWidth(),
                textColor = c.redText,
                borderColor = c.redText,
            )
            Spacer(Modifier.height(Space.s24))
        }
    }

    // The sheet is placed outside the scrolling Column so it overlays the whole screen rather than
    // scrolling with the content.
    if (confirmDisconnect) {
        HopSheet(onDismiss = { confirmDisconnect = false }) {
            Text(
                tr("Odłączyć telefon od konta {0}?", ui.displayName ?: ""),
                color = c.inkPrimary, style = Hop.t.title,
            )
            Spacer(Modifier.height(Space.s8))
            Text(
                tr("Telefon przestanie pokazywać znaczek. Usuń go też w panelu (Urządzenia), aby odwołać jego certyfikat u wszystkich."),
                color = c.inkSecondary, style = Hop.t.body,
            )
            Spacer(Modifier.height(Space.s16))
            // On confirm the sheet flag is cleared first, then the controller disconnects, then
            // onBack runs. If onBack is null, the screen stays open.
            CancelFirstButtons(
                confirmLabel = tr("Odłącz ten telefon"),
                onConfirm = { confirmDisconnect = false; controller.disconnectPartner(); onBack?.invoke() },
                onCancel = { confirmDisconnect = false },
                confirmColor = c.redText,
            )
        }
    }
}
