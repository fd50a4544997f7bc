/*
 * Builds the header of a contact panel sheet. statusLine turns a contact's blocked, online and hop
 * fields, plus the panel's trustedNames flag, into a localized status string and colour. Header
 * lays these out in a centred column: the avatar, the title, the status row, an optional caption
 * and a partner-lapse advisory, with an impersonation warning after the column. stampOf derives a
 * four-emoji stamp from a public key's hash, so every device gets the same result for the same
 * key.
 */
package app.hop.android.ui.screens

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerLapse
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.ImpersonationBlock
import app.hop.android.ui.components.partnerDate
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.verify.ContactPanel

/** Status line: "Zweryfikowany · online przez internet" (cyan) / "Niezweryfikowany · 2 hop"
 *  / "… · obok" / "… · poza zasięgiem" / "Zablokowany". */
@Composable
private fun statusLine(ui: app.hop.android.model.ContactUi, model: ContactPanel.Model): Pair<String, androidx.compose.ui.graphics.Color> {
  val c = Hop.c
  // Blocked overrides everything else, so a blocked contact shows only the red label, whatever its
  // route or trust.
  if (ui.blocked) return tr("Zablokowany") to c.redText
  // Branch order matters: online is checked before hops, so an online contact never shows a hop
  // count. Null hops means out of range, 1 means adjacent, and any other count goes through the
  // template, so hops = 3 yields the localized "3 hop".
  val route = when {
    ui.online -> tr("online przez internet")
    ui.hops == null -> tr("poza zasięgiem")
    ui.hops == 1 -> tr("obok")
    else -> tr("{0} hop", ui.hops)
  }
  return if (model.trustedNames) {
    "${tr("Zweryfikowany")} · $route" to c.cyan
  } else {
    "${tr("Niezweryfikowany")} · $route" to c.inkSecondary
  }
}

@Composable
private fun Header(state: HopUiState, ui: app.hop.android.model.ContactUi, model: ContactPanel.Model) {
  val c = Hop.c
  // A claimed name renders in quotes — it's a claim, not an identity — unless trusted
  // names are on, in which case the plain name is shown.
  val claimedAlias = !model.trustedNames && ui.claimsName
  // Example: with trustedNames off, claimsName on and mimicry off, the title is profileName
  // wrapped in low and high quotes; with mimicry on it quotes ui.name instead; with trustedNames
  // on it is always the bare ui.name.
  val titleText = if (claimedAlias) "„" + (if (ui.mimicry) ui.name else ui.profileName) + "”" else ui.name
  val (status, color) = statusLine(ui, model)
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
    // Opening entrance for the avatar.
    AvatarEntrance(ui = ui, model = model)
    Spacer(Modifier.height(Space.s12))
    Text(
      titleText,
      style = Hop.t.title,
      color = c.inkPrimary,
      textAlign = TextAlign.Center,
      maxLines = 3,
      modifier = Modifier.semantics { heading() },
    )
    // "Zweryfikowany" carries the cyan tick. The merged semantics make the row read as
    // a single node.
    Spacer(Modifier.height(2.dp))
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
      modifier = Modifier.semantics(mergeDescendants = true) { },
    ) {
      // The tick appears exactly when the status text says verified, since both follow
      // model.trustedNames.
      if (model.trustedNames) {
        Glyph(G.CHECK, tint = c.cyan, size = 14.dp)
        Spacer(Modifier.width(4.dp))
      }
      Text(status, style = Hop.t.label, color = color, textAlign = TextAlign.Center)
    }
    if (claimedAlias) {
      // De-emphasised caption marking the name as self-reported.
      Text(
        tr("Nazwa, którą sam(a) podaje"), style = Hop.t.labelS, color = c.inkTertiary,
        modifier = Modifier.padding(top = 2.dp),
      )
    }
    // Advisory when the partner's verification was revoked or its certificate expired.
    when (val lapse = ui.partnerLapse) {
      PartnerLapse.Revoked -> Text(
        tr("Appifi odwołało weryfikację tego partnera. Zachowaj ostrożność."),
        style = Hop.t.bodyS, color = c.amber, textAlign = TextAlign.Center,
        modifier = Modifier.padding(top = Space.s8),
      )
      is PartnerLapse.Expired -> Text(
        tr("Certyfikat partnera wygasł {0}. Znaczek wróci, gdy partner go odnowi.", partnerDate(lapse.atMs)),
        style = Hop.t.bodyS, color = c.inkSecondary, textAlign = TextAlign.Center,
        modifier = Modifier.padding(top = Space.s8),
      )
      // The when must handle null because partnerLapse is nullable; a contact with no lapse gets
      // no advisory.
      null -> {}
    }
  }
  // Impersonation warning for contacts flagged as not being a partner.
  if (ui.notPartner && ui.partner == null) {
    // This is emitted after the Column closes, so the caller's layout places it rather than the
    // centred header column.
    Spacer(Modifier.height(Space.s16))
    ImpersonationBlock(ui.resemblesPartner, ui.mimicry)
  }
}

/** Stable emoji set for the QR stamp. Order is part of the wire contract — never reorder. */
private val STAMP_EMOJI = listOf("🦊", "🌙", "🍋", "🎲", "🚀", "🌵", "🧊", "🪐")

/** Deterministic 4-emoji stamp from the first 4 bytes of sha256(pubkey). All devices compute the same. */
fun stampOf(pubkey: ByteArray): String {
  val h = pubkey.sha256()
  // Each of hash bytes 0 to 3 is masked to 0..255 before the modulo, so signed bytes never give a
  // negative index; a byte of 0xFA is 250, 250 % 8 = 2, which picks the third emoji.
  return (0 until 4).joinToString("") { STAMP_EMOJI[(h[it].toInt() and 0xFF) % STAMP_EMOJI.size] }
}
