/*
 * Shows one contact's panel inside a dismissable sheet, built from the contact's flags and the
 * app's settings. ContactPanel.of turns those inputs into one model that the header, action row,
 * expanded section and lower block all read, so they agree on what to show. The expand state is
 * shared between Actions, which toggles it, and Expanded, which renders the chosen section. Saving
 * a nickname also collapses that section. The whole column is height-capped and scrolls when its
 * content is taller.
 */
package app.hop.android.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi
import app.hop.android.model.HopUiState
import app.hop.android.model.LinkKind
import app.hop.android.partner.PartnerLapse
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockFold
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.ImpersonationBlock
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.components.PartnerAvatar
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.RoundAction
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.partnerDate
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.verify.ContactPanel
import app.hop.core.model.NodeId
import app.hop.core.model.Sha256
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The contact panel
 */
@Composable
fun ContactPanelSheet(
    state: HopUiState,
    contact: ContactUi,
    isStranger: Boolean,
    onDismiss: () -> Unit,
    onNickname: (String?) -> Unit,
    onVerify: () -> Unit,
    onHideFrom: (Boolean) -> Unit,
    onHideFromStrangers: (Boolean) -> Unit,
    onAction: (ContactPanel.Action) -> Unit,
    nearbyFriendsOn: Boolean = false,
    onNearbyMuted: (Boolean) -> Unit = {},
    onEnableNearby: () -> Unit = {},
    onPartnerClick: (() -> Unit)? = null,
) {
    // The model is rebuilt on each recomposition from the current contact and state; discoverable
    // is true only when selfFullName is non-null.
    val model = ContactPanel.of(ContactPanel.Input(
        verified = contact.verified,
        isContact = contact.isContact,
        friend = contact.friend,
        blocked = contact.blocked,
        hiddenFrom = contact.hiddenFrom,
        mutual = contact.mutual,
        hasConversation = !state.messages[contact.key].isNullOrEmpty(),
        hidingFromStrangers = state.settings.hidden,
        selfHasFullName = state.selfFullName != null,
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
                expand = expand,
                onExpand = { expand = if (expand == it) Expand.NONE else it },
                onMessage = onDismiss,
                onAction = onAction,
                onNearbyChanged = onNearbyMuted,
                onPartnerClick = onPartnerClick,
                onVerify = onVerify)
            // onSave passes the nickname to onNickname first and only then collapses the section.
            Expanded(expand, contact, model,
                suppressToggle = nearbyFriendsOn,
                onSetNickname = { onNickname(it); expand = Expand.NONE },
                onEnableNearby = onEnableNearby)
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

/**
 * The folds under the panel's actions: details, verification (trusted names only), privacy, and
 * block or delete.
 */
@Composable
private fun ContactPanelSheetBlock(
    model: ContactPanel.Model,
    ui: ContactUi,
    state: HopUiState,
    onHideFrom: (Boolean) -> Unit,
    onHideFromStrangers: (Boolean) -> Unit,
    onAction: (ContactPanel.Action) -> Unit,
    scope: ColumnScope,
) = with(scope) {
    BlockFold(G.INFO, tr("Szczegóły")) {
        Details(state, ui, model)
    }
    // The verification block is only shown when the model trusts names.
    if (model.trustedNames) {
        BlockDivider()
        BlockFold(G.CHECK, tr("Weryfikacja"), verifiedDate(ui), iconColor = Hop.c.cyan) {
            Verification(model, ui)
        }
    }
    BlockDivider()
    BlockFold(G.EYE, tr("Prywatność")) {
        Privacy(ui, model, onHideFrom, onHideFromStrangers)
    }
    BlockDivider()
    BlockFold(G.TRASH, tr("Zablokuj lub usuń"), null, Hop.c.redText, Hop.c.redText) {
        Destructive(model, onAction)
    }
}

/*
 * Builds the header of a contact panel sheet. statusLine turns a contact's blocked, online and hop
 * fields, plus the panel's trustedNames flag, into a localized status string and colour. Header
 * lays these out in a centred column: the avatar, the title, the status row, an optional caption
 * and a partner-lapse advisory, with an impersonation warning after the column. stampOf derives a
 * four-emoji stamp from a public key's hash, so every device gets the same result for the same
 * key.
 */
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
  val h = Sha256.digest(pubkey)
  // Each of hash bytes 0 to 3 is masked to 0..255 before the modulo, so signed bytes never give a
  // negative index; a byte of 0xFA is 250, 250 % 8 = 2, which picks the third emoji.
  return (0 until 4).joinToString("") { STAMP_EMOJI[(h[it].toInt() and 0xFF) % STAMP_EMOJI.size] }
}

/*
 * Animates a contact's avatar as it enters the contact panel sheet. Four animatables drive fade,
 * scale, ring sweep and badge pop. One effect runs fade and scale together, then the ring and
 * badge only when the model has trusted names. With reduced motion, every value except fade starts
 * at its end.
 */
// Avatar of the contact panel sheet with its entrance animation:
// it fades and grows in, then the ring sweeps and the verified badge pops for trusted names.
@Composable
private fun AvatarEntrance(ui: ContactUi, model: ContactPanel.Model) {
    val c = Hop.c
    val reduced = Hop.motion.reduced
    val size = 84.dp
    // Keyed on ui.key, so opening a different contact restarts from the initial values instead of
    // keeping finished ones.
    val fade = remember(ui.key) { Animatable(0f) }
    val grow = remember(ui.key) { Animatable(if (reduced) 1f else 0.82f) }
    val ring = remember(ui.key) { Animatable(if (reduced) 1f else 0f) }
    val pop = remember(ui.key) { Animatable(if (reduced) 1f else 0f) }
    // Restarts when trustedNames changes, so a contact trusted after opening still gets its ring
    // and badge.
    LaunchedEffect(ui.key, model.trustedNames) {
        if (reduced) {
            fade.animateTo(1f, tween(160))
            ring.snapTo(1f)
            pop.snapTo(1f)
            return@LaunchedEffect
        }
        // avatar floats in
        coroutineScope {
            launch { fade.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }
            launch { grow.animateTo(1f, spring(0.6f, 180f)) }
        }
        // …then the verification ring sweeps and the check pops, only once authenticated
        if (!model.trustedNames) return@LaunchedEffect
        delay(80)
        ring.animateTo(1f, tween(650))
        pop.animateTo(1f, spring(0.45f, 500f))
    }
    val partner = ui.partner
    Box(
        Modifier.size(size + 24.dp).graphicsLayer { scaleX = grow.value; scaleY = grow.value; alpha = fade.value }
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        if (model.trustedNames && partner == null) {
            // seal: a gradient arc draws itself around a named contact
            Canvas(Modifier.size(size + 20.dp)) {
                val stroke = 2.5.dp.toPx()
                // Insetting by the stroke keeps the round-capped line inside the canvas: an 84dp
                // avatar gives a 104dp canvas, so r = 52 - 2.5 = 49.5dp.
                val r = this.size.minDimension / 2f - stroke
                val brush = Brush.sweepGradient(listOf(c.cyan, c.blue, c.cyan), center)
                // Starts at the top (-90°) and sweeps clockwise by ring.value: 0.5 draws a half
                // circle. Cyan at both gradient ends hides the closing seam.
                drawArc(brush, -90f, 360f * ring.value, false,
                    topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
                    style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
        if (partner != null) PartnerAvatar(partner.displayName, partner.logoHash, size, 18.dp)
        else NodeAvatar(ui.name, size, pending = !ui.verified, offline = ui.hops == null && !ui.online)
        if (model.trustedNames && partner == null) VerifiedBadge(pop.value, size)
    }
}

/*
 * Provides Compose pieces for a contact panel sheet: a check badge that scales and fades over an
 * avatar, a row of round actions, and a bordered section card with a hairline divider. The action
 * row reads the contact's state from ContactUi and feature flags from ContactPanel.Model to decide
 * which buttons appear. Taps are not handled here; each one goes out through a callback the caller
 * supplies. PartnerRef and NavigateRequest are plain value holders with data-class equality.
 */
internal data class PartnerRef(val uuid: String, val tenantId: String)

private val BodyPad = 16.dp

data class NavigateRequest(
    val contactId: String,
    val partnerTenantId: String,
    val partnerPublicKey: String,
)

// Skala animacji steruje też przezroczystością odznaki.
@Composable private fun VerifiedBadge(scale: Float, size: Dp) {
    val c = Hop.c
    /**
     * The offset is derived from the avatar size: with size 60.dp, dim is 30 × 0.72 = 21.6dp, and
     * the start and top padding are each 43.2dp. This pushes the badge right and down.
     */
    val dim = size / 2 * 0.72f
    /**
     * Clamping means a scale above 1 during an overshoot stays fully opaque, and a negative
     * undershoot fades to invisible instead of producing an invalid alpha.
     */
    Box(Modifier.padding(start = dim * 2, top = dim * 2).size(26.dp).graphicsLayer { scaleX = scale; scaleY = scale; alpha = scale.coerceIn(0f, 1f) }.clip(CircleShape).background(c.surface1).padding(3.dp), contentAlignment = Alignment.TopStart) {
        // The 3dp padding on the 26dp outer circle leaves exactly 20dp, so the cyan disc sits
        // inside an even surface1-coloured ring.
        Box(Modifier.size(20.dp).clip(CircleShape).background(c.cyan), contentAlignment = Alignment.Center) { Glyph(G.CHECK, c.iceInk, size = 13.dp) }
    }
}

@Composable private fun Actions(
    ui: ContactUi, model: ContactPanel.Model, expand: Expand,
    onExpand: (Expand) -> Unit, onMessage: () -> Unit, onAction: (ContactPanel.Action) -> Unit,
    onNearbyChanged: (Boolean) -> Unit, onPartnerClick: (() -> Unit)?, onVerify: () -> Unit,
) {
    val c = Hop.c
    // Message and Unblock both depend on ui.blocked, in opposite directions, so exactly one of
    // them is always shown. SpaceEvenly then spreads whatever subset of buttons is present.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        if (!ui.blocked) RoundAction(G.CHATS, tr("Napisz"), onMessage, plain = true)
        if (model.verifyLive) RoundAction(G.QR, tr("Zweryfikuj"), onVerify, description = tr("Zweryfikuj na żywo"))
        // This button only requests NICKNAME and never collapses it. The highlight follows
        // whatever expand state the caller passes back in.
        if (model.nickname == ContactPanel.Nickname.EDITABLE) RoundAction(G.PEN, tr("Pseudonim"), { onExpand(Expand.NICKNAME) }, checked = expand == Expand.NICKNAME)
        // Odznaka partnera jako akcja.
        if (ui.partner != null && onPartnerClick != null) RoundAction(G.PARTNER, tr("Wizytówka partnera"), onPartnerClick, color = c.partner)
        // The callback receives the negation of nearbyMuted, so it gets false when nearbyMuted is
        // true. The button shows as active while the contact is not muted.
        if (model.nearbyToggle) RoundAction(G.NEARBY, tr("Powiadamiaj"), { onNearbyChanged(!ui.nearbyMuted) }, checked = !ui.nearbyMuted, description = tr("Powiadamiaj, gdy jest w pobliżu"))
        if (ui.blocked) RoundAction(G.LOCK_OPEN, tr("Odblokuj"), { onAction(ContactPanel.Action.UNBLOCK) })
    }
}

@Composable private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    val c = Hop.c
    // Clip and border use the same 14dp shape, so the outline follows the rounded background.
    // Padding applied after the border keeps the content inside it.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.surface1).border(1.4.dp, c.lineHair, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 8.dp), content = content)
}

@Composable private fun Hairline() { Box(Modifier.fillMaxWidth().height(1.dp).background(Hop.c.lineHair)) }

/*
 * Renders the expanded area of a contact panel. The area animates between showing nothing and
 * showing a nickname editor. It can also show a hint with a button that turns on nearby alerts.
 * Expanded chooses what to show from the Expand value and passes onSetNickname down to
 * NicknameEditor. NicknameEditor keeps a local draft and reports it only when a button is pressed.
 */
@Composable
private fun Expanded(
  expand: Expand,
  ui: ContactUi,
  model: ContactPanel.Model,
  suppressToggle: Boolean,
  onSetNickname: (String?) -> Unit,
  onEnableNearby: () -> Unit,
) {
  val c = Hop.c
  val reduced = Hop.motion.reduced
  // Remembered with reduced as its key, so the transition is rebuilt only when the reduced-motion
  // setting changes. With reduced motion there is a plain 120 ms fade and the size snaps at once.
  // Otherwise the fade is delayed 60 ms, the content scales in from 0.96 and the size follows a
  // spring.
  val spec: AnimatedContentTransitionScope<Expand>.() -> ContentTransform = remember(reduced) {
    {
      (if (reduced) fadeIn(animationSpec = tween(120))
      else fadeIn(tween(200, delayMillis = 60)) + scaleIn(spring(0.8f, 420f), initialScale = 0.96f)) togetherWith
        fadeOut(tween(100)) using
        // clip = false lets the scaled content draw outside the container while the container
        // resizes.
        SizeTransform(clip = false) { _, _ ->
          if (reduced) tween(0) else spring(0.9f, 400f)
        }
    }
  }
  AnimatedContent(targetState = expand, transitionSpec = spec, label = "panel-expand") { e ->
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      when (e) {
        // NONE adds nothing here, so only the nearby hint is left, and only if its condition
        // holds.
        Expand.NONE -> Unit
        Expand.NICKNAME -> {
          Spacer(Modifier.height(Space.s16)); NicknameEditor(ui, onSetNickname)
        }
      }
      // The hint sits inside the animated column, so it moves along with every expand change. It
      // is hidden when the contact is muted for nearby or the caller suppresses it.
      if (model.nearbyToggle && !ui.nearbyMuted && !suppressToggle) {
        Spacer(Modifier.height(Space.s12))
        Text(
          tr("Działa, gdy w Ty → Prywatność włączysz „Powiadom, gdy znajomy pojawi się w pobliżu”."),
          Modifier.fillMaxWidth(),
          color = c.amber,
          textAlign = TextAlign.Center,
          style = Hop.t.bodyS
        )
        TextAction(
          tr("Włącz"), onClick = onEnableNearby,
          color = c.cyan, modifier = Modifier.align(Alignment.CenterHorizontally)
        )
      }
    }
  }
}

@Composable
private fun NicknameEditor(ui: ContactUi, onSetNickname: (String?) -> Unit) {
  val c = Hop.c
  // The keys reset the draft to the saved nickname, or to empty when there is none, whenever the
  // contact or its saved nickname changes. Any unsaved edits are lost at that point.
  var draft by remember(ui.key, ui.nickname) { mutableStateOf(ui.nickname ?: "") }
  Field(
    tr("Pseudonim (widzisz go tylko Ty)"),
    draft,
    40,
  ) { s -> draft = s }
  Spacer(Modifier.height(4.dp))
  Text(
    tr("Pseudonim zostaje na tym telefonie i zastępuje imię tej osoby w HOP. Prawdziwa nazwa jest zawsze tutaj."),
    color = c.inkTertiary,
    style = Hop.t.bodyS
  )
  Spacer(Modifier.height(Space.s8))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // The remove button appears only when a nickname is saved, and it reports null. Save reports
    // the draft exactly as typed, even when it is empty.
    if (ui.nickname != null) {
      SecondaryButton(
        tr("Usuń pseudonim"),
        onClick = { onSetNickname(null) },
        modifier = Modifier.weight(1f)
      )
    }
    PrimaryButton(
      tr("Zapisz"), onClick = { onSetNickname(draft) }, modifier = Modifier.weight(1f)
    )
  }
}

/*
 * Builds the body sections of a contact's panel sheet from the app state, the contact's ContactUi
 * record and a ContactPanel.Model: detail rows, a one-line network summary, verification checks
 * and privacy toggles. The model decides which optional rows appear, and ContactUi supplies their
 * values. Toggles only pass the new value to caller-supplied callbacks and change no state here.
 * All text goes through tr, and dates use the locale named by I18n.lang.
 */
@Composable
private fun ColumnScope.Details(state: HopUiState, ui: ContactUi, model: ContactPanel.Model) {
    // The nickname row shows only in EDITABLE mode, with an emphasised placeholder when no
    // nickname is set; NEEDS_VERIFICATION instead adds an explanatory row after the network facts.
    if (model.nickname == ContactPanel.Nickname.EDITABLE) {
        DetailRow(tr("Pseudonim"), ui.nickname ?: tr("brak"), dimmed = ui.nickname == null)
    }
    // Both the full name and the self-given profile name are shown only when the model marks names
    // as trusted.
    if (model.trustedNames) {
        ui.fullName?.let { DetailRow(tr("Imię i nazwisko (widoczne tylko dla zweryfikowanych)"), it) }
        if (ui.claimsName) DetailRow(tr("Nazwa, którą sam(a) podaje"), ui.profileName)
    }
    ui.status?.let { DetailRow(tr("Status"), "„$it”") }

    // A key that fails to parse as a NodeId yields null here, so the ID row is left out instead of
    // the sheet failing.
    val fingerprint = runCatching { NodeId.fromHex(ui.key).fingerprint() }.getOrNull()
    if (fingerprint != null) DetailRow("ID", fingerprint, mono = true)

    DetailRow(tr("Sieć"), networkFacts(state, ui))
    if (model.nickname == ContactPanel.Nickname.NEEDS_VERIFICATION) {
        DetailRow(tr("Pseudonim"), tr("Pseudonim możesz nadać po weryfikacji tej osoby kodem QR."), dimmed = true)
    }
}

/**
 * Everything the network says about the contact — online or how far, the radio
 * link it was heard over, and last contact.
 */
@Composable
private fun networkFacts(state: HopUiState, ui: ContactUi): String {
    // The contact's ring entry may be absent; then link kinds and last contact are left out.
    val node = state.ring.firstOrNull { it.key == ui.key }
    val parts = mutableListOf<String>()

    // Online takes precedence even if hops is known. Null hops means out of reach, 1 means
    // adjacent, and, e.g., hops 3 fills "{0} hop" with 3.
    parts += when {
        ui.online -> tr("online przez internet")
        ui.hops == null -> tr("poza zasięgiem · poczeka")
        ui.hops == 1 -> tr("obok")
        else -> tr("{0} hop", ui.hops)
    }

    val viaBy = node?.firstHop.orEmpty()
    if (ui.hops != null && viaBy.isNotEmpty()) {
        // Names follow LinkKind declaration order, not the order held in firstHop.
        val names = LinkKind.entries.filter { it in viaBy }.joinToString(" + ") { linkName(it) }
        // For an offline contact two or more hops away, firstHop covers only the first link, so it
        // is labelled as the first step.
        parts += if (ui.hops > 1 && !ui.online) tr("pierwszy krok: {0}", names) else names
    }

    // nowSec is scaled to milliseconds to match lastSeenMs; a null label adds nothing.
    lastSeenLabel(state.nowSec * 1000, node?.lastSeenMs)?.let { parts += it }
    return parts.joinToString("  ·  ")
}

/**
 * Returns null when the contact has no verification time; otherwise a medium-length date.
 */
private fun verifiedDate(contact: ContactUi): String? =
    contact.verifiedAtMs?.let {
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(I18n.lang)).format(Date(it))
    }

@Composable
private fun Verification(model: ContactPanel.Model, ui: ContactUi) {
    val c = Hop.c
    val date = verifiedDate(ui)
    CheckLine(if (date != null) tr("Zweryfikowano na żywo · {0}", date) else tr("Zweryfikowano na żywo"), c.cyan, G.CHECK)
    // Null adds no line, true shows a confirmation, false shows a waiting line.
    model.confirmedByThem?.let { if (it) {
        CheckLine(tr("Potwierdził(a) znajomość po swojej stronie"), c.cyan, G.CHECK)
    } else {
        CheckLine(tr("Czeka na potwierdzenie po jej/jego stronie"), c.inkSecondary, G.WAITING)
    }}
    if (model.seesYourFullName) {
        CheckLine(tr("Widzi Twoje imię i nazwisko"), c.inkSecondary, G.LOCK)
    }
}

@Composable
private fun Privacy(ui: ContactUi, model: ContactPanel.Model, onSetHidePeer: (Boolean) -> Unit, onSetHidePublic: (Boolean) -> Unit) {
    val c = Hop.c
    when (val hide = model.hide) {
        is ContactPanel.Hide.PerPerson -> {
            ToggleLine(tr("Ukryj się przed tą osobą"), hide.on, onSetHidePeer)
            if (hide.on && !hide.active) {
                // Hiding from one person only takes effect while hidden from strangers;
                // say so and offer to turn that on.
                Text(tr("Działa tylko, gdy ukrywasz się przed obcymi"), style = Hop.t.bodyStrong, color = c.amber)
                // This only asks to enable hiding from strangers; the per-person setting stays as
                // it is.
                TextAction(tr("Włącz też ukrywanie przed obcymi"), { onSetHidePublic(true) }, color = c.cyan)
            }
            Note(tr("Ta osoba zobaczy Cię jak obcy — szarą kropkę bez imienia — i przestanie dostawać prywatnie Twoją kartę, zmiany imienia i statusu oraz Twoje imię i nazwisko."))
            Note(tr("Gdy do niej napiszesz, wiadomość niesie Twoją kartę z imieniem i statusem — zobaczy je."))
            Note(tr("Jeśli ta osoba ma Cię u siebie w znajomych, zachowa ostatnie imię i status, które zna."))
            // The SOS note is shown only for verified contacts.
            if (ui.verified) Note(tr("Nie dostanie też prywatnie Twojego SOS (z imieniem i pozycją) — najwyżej alarm do wszystkich w pobliżu."))
        }
        is ContactPanel.Hide.StrangersOnly -> {
            ToggleLine(tr("Ukryj mnie przed obcymi"), hide.on, onSetHidePublic)
            Note(tr("Przez radio nie da się ukryć przed jedną obcą osobą — ukryjesz się przed wszystkimi obcymi; zobaczą Cię jako szarą kropkę bez imienia."))
            if (ui.blocked) Note(tr("Zablokowana osoba nie dostaje Twojej karty prywatnie."))
        }
    }
}

/*
 * Renders parts of the contact settings sheet. Destructive turns the model's actions into
 * full-width buttons that report the tapped action through onAction, then adds a note about
 * blocking. ToggleLine draws a labelled switch row, and Note draws small secondary text. None of
 * these keep state; every change goes out through the callbacks.
 */
/**
 * "Panel kontaktu" — the per-contact settings sheet.
 *
 * The destructive buttons (block / unverify / remove / delete) each hand a
 * [ContactPanel.Action] back to the caller.
 */

@Composable
private fun Destructive(model: ContactPanel.Model, onAction: (ContactPanel.Action) -> Unit) {
    val c = Hop.c
    // UNBLOCK is not offered here.
    for (action in model.actions.filterNot { it == ContactPanel.Action.UNBLOCK }) {
        when (action) {
            ContactPanel.Action.BLOCK -> SecondaryButton(
                tr("Zablokuj"), { onAction(action) }, Modifier.fillMaxWidth(), textColor = c.redText,
            )
            // This is the only button without redText, so it uses SecondaryButton's default text
            // colour.
            ContactPanel.Action.UNVERIFY -> SecondaryButton(
                tr("Cofnij weryfikację"), { onAction(action) }, Modifier.fillMaxWidth(),
            )
            ContactPanel.Action.REMOVE_CONTACT -> SecondaryButton(
                tr("Usuń kontakt"), { onAction(action) }, Modifier.fillMaxWidth(), textColor = c.redText,
            )
            ContactPanel.Action.DELETE_CHAT -> SecondaryButton(
                tr("Usuń rozmowę"), { onAction(action) }, Modifier.fillMaxWidth(), textColor = c.redText,
            )
            // This branch keeps the when exhaustive over the enum. The filter above means it never
            // runs.
            ContactPanel.Action.UNBLOCK -> {}
        }
        // The spacer follows every button, including the last, which leaves an 8dp gap above the
        // note.
        Spacer(Modifier.height(8.dp))
    }
    // The note is always shown, even when no actions are offered.
    Text(
        tr("Zablokowana osoba nie może do Ciebie pisać. Jej zaszyfrowane wiadomości do innych nadal są przekazywane — tak działa mesh."),
        style = Hop.t.bodyS, color = c.inkTertiary,
    )
}

@Composable
private fun ToggleLine(text: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) lets the label take the remaining width, which pushes the toggle to the row's
        // end.
        Text(text, style = Hop.t.bodyStrong, color = Hop.c.inkPrimary, modifier = Modifier.weight(1f))
        // The label doubles as the toggle's content description for accessibility.
        HopToggle(checked = on, onChange = onChange, contentDescription = text)
    }
}

@Composable
private fun Note(text: String) {
    Text(
        text, style = Hop.t.bodyS, color = Hop.c.inkSecondary,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/*
 * Two private Compose building blocks styled from the Hop theme tokens: a stacked label-over-value
 * row, and a single line pairing a glyph with a label.
 */
/**
 * With both flags left false, the value uses body style in primary ink. Setting mono switches to
 * the dataMono style, and setting dimmed drops the value to the label's tertiary ink.
 */
@Composable
private fun DetailRow(label: String, value: String, mono: Boolean = false, dimmed: Boolean = false) {
    // Label and value are read out as a single accessibility element.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).semantics(mergeDescendants = true) {}) {
        Text(label, style = Hop.t.labelS, color = Hop.c.inkTertiary)
        Text(
            value,
            style = if (mono) Hop.t.dataMono else Hop.t.body,
            color = if (dimmed) Hop.c.inkTertiary else Hop.c.inkPrimary,
        )
    }
}

/**
 * One color tints both the glyph and the label, so the two always match.
 */
@Composable
private fun CheckLine(label: String, color: Color, glyph: G) {
    // Vertical centering keeps the 16dp glyph level with the label's text line.
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Glyph(glyph, color, size = 16.dp)
        Spacer(Modifier.width(6.dp))
        Text(label, style = Hop.t.label, color = color)
    }
}
