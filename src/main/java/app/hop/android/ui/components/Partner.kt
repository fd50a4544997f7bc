/*
 * Draws the verified-partner visuals and the warnings for authors who only look like partners.
 * PartnerChip and PartnerMark paint a partner glyph on the partner colour. PartnerAvatar gets its
 * logo from rememberPartnerLogo, which takes bytes from LocalPartnerLogos, decodes them on the IO
 * dispatcher and falls back to initials. ImpersonationInline and ImpersonationBlock show the
 * warning, with reason sentences from impersonationReasons, and BadgeThenText puts a badge and
 * text on one line with a third item beneath. The closing helpers turn category codes and
 * epoch-millisecond times into localized text for the current I18n language.
 */
package app.hop.android.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// "Verified partner" badge, logo plate and impersonation warnings.

/** Supplies a partner logo's bytes for its hash. The default supplies none. */
val LocalPartnerLogos = compositionLocalOf<suspend (hashHex: String) -> ByteArray> {
    { ByteArray(0) }
}

// ---- Badge ----

@Composable
fun PartnerChip(text: String, size: ChipSize = ChipSize.S, modifier: Modifier = Modifier) {
    val pal = Hop.c
    // L selects a 28dp minimum height, 10dp side padding, a 14dp glyph and 13sp text. Every other
    // size uses 20dp, 6dp, a 10dp glyph and 12sp.
    val large = size == ChipSize.L
    Row(
        modifier = modifier
            .heightIn(min = if (large) 28.dp else 20.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(pal.partner)
            .padding(horizontal = if (large) 10.dp else 6.dp, vertical = 2.dp)
            // The chip is announced only by its accessibility label.
            .clearAndSetSemantics { contentDescription = partnerBadgeA11y() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(
            G.PARTNER, tint = pal.partnerInk,
            size = (if (large) 14 else 10).dp,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text,
            style = (if (large) Hop.t.label else Hop.t.labelS).copy(
                fontSize = if (large) 13.sp else 12.sp, fontWeight = FontWeight.SemiBold,
            ),
            color = pal.partnerInk,
        )
    }
}

/** The partner mark (14dp by default), inset in a 2dp plate of the base background. */
@Composable
fun PartnerMark(size: Dp = 14.dp, modifier: Modifier = Modifier) {
    val pal = Hop.c
    // The outer box is 4dp larger so that the 2dp padding on each side leaves exactly size for the
    // inner square. The default 14dp gives an 18dp plate.
    Box(
        modifier = modifier
            .size(size + 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(pal.bgBase)
            .padding(2.dp)
            // Decorative; hidden from accessibility.
            .semantics(mergeDescendants = false) { invisibleToUser() },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(size).clip(RoundedCornerShape(4.dp)).background(pal.partner),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph takes 58% of the square, so a 14dp mark draws it at about 8.1dp.
            Glyph(G.PARTNER, tint = pal.partnerInk, size = size * 0.58f)
        }
    }
}

/**
 * Loads the logo for [hashHex]. `done` is true once nothing more will arrive:
 * right away when there is no hash, otherwise after the load finishes.
 */
@Composable
fun rememberPartnerLogo(hashHex: String?): PartnerLogoLoad {
    // The loader comes from the nearest provider. The default returns an empty array, which cannot
    // be decoded, so the avatar shows initials.
    val load = LocalPartnerLogos.current
    // Keyed on hashHex, so a new hash restarts the producer and cancels the load still running.
    // The initial done is true only when there is no hash.
    val state = produceState(PartnerLogoLoad(null, hashHex == null), hashHex) {
        // The state holder outlives key changes, so this reset stops the previous hash's logo from
        // staying on screen while the new one loads.
        value = PartnerLogoLoad(null, hashHex == null)
        val image = hashHex?.let { h ->
            withContext(Dispatchers.IO) {
                val bytes = load(h)
                // decodeByteArray returns null for bytes it cannot decode. The load then ends with
                // no image, and the initials appear.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }
        // done becomes true whether or not decoding produced an image.
        value = PartnerLogoLoad(image, true)
    }
    return state.value
}

/** Logo plate for a partner; initials stand in when there is no logo.
 *
 *  [badge], when non-null, draws [PartnerMark] at the plate's bottom-right;
 *  the plate grows by 4dp to make room for it. */
@Composable
fun PartnerAvatar(name: String, hashHex: String?, size: Dp = 44.dp, badge: Dp? = null) {
    val pal = Hop.c
    // The corner radius is 28% of size, so 44dp gives about 12.3dp.
    val shape = RoundedCornerShape(size * 0.28f)
    val load = rememberPartnerLogo(hashHex)
    // fade animates toward 1 when an image arrives and back toward 0 if it goes away, so a loaded
    // logo fades in over the plate.
    val fade by animateFloatAsState(
        targetValue = if (load.image != null) 1f else 0f,
        animationSpec = tween(Hop.motion.ms(160)),
        label = "logo",
    )
    // The outer box grows only when there is a badge. The plate sits top-start and the mark
    // bottom-end, so the mark overlaps the plate's lower-right corner.
    Box(
        modifier = Modifier.size(size + if (badge != null) 4.dp else 0.dp)
            // Decorative; hidden from accessibility.
            .semantics(mergeDescendants = false) { invisibleToUser() },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier.size(size).clip(shape).background(pal.partnerDim),
            contentAlignment = Alignment.Center,
        ) {
            // Initials only when no logo is shown and none is still loading.
            if (load.image == null && (hashHex == null || load.done)) {
                // The font scales linearly from a 44dp baseline, so a 33dp plate uses 0.75 times
                // the bodyStrong size.
                Text(
                    initials(name),
                    style = Hop.t.bodyStrong.copy(fontSize = Hop.t.bodyStrong.fontSize * (size.value / 44f), fontWeight = FontWeight.Bold),
                    color = pal.partner,
                )
            }
            // The image is cropped to fill the clipped plate. While fade is low, the plate colour
            // shows through.
            load.image?.let {
                Image(
                    it, contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().alpha(fade),
                )
            }
        }
        if (badge != null) PartnerMark(size = badge, modifier = Modifier.align(Alignment.BottomEnd))
    }
}

// ---- Impersonation warning ----

@Composable
fun ImpersonationInline(modifier: Modifier = Modifier, showBody: Boolean = false) {
    val pal = Hop.c
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // showBody selects a 16dp icon and body text; otherwise the icon is 14dp and the text uses
        // the small label style.
        Glyph(G.WARNING, tint = pal.redText, size = if (showBody) 16.dp else 14.dp)
        Spacer(Modifier.width(6.dp))
        Text(
            tr("Nie jest zweryfikowanym partnerem"),
            style = (if (showBody) Hop.t.bodyS else Hop.t.labelS).copy(fontWeight = FontWeight.SemiBold),
            color = pal.redText,
        )
    }
}

/**
 * [badge] then [inline] share the first line; [below] lays out beneath them.
 */
@Composable
fun BadgeThenText(
    badge: @Composable () -> Unit,
    inline: @Composable () -> Unit,
    below: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Layout(
        modifier = modifier,
        content = { badge(); inline(); below() },
    ) { measurables, constraints ->
        val (badgeMeasurable, inlineMeasurable, belowMeasurable) = measurables
        // Dropping the minimums lets children measure smaller than the parent's minimum. The final
        // size is coerced back into the incoming constraints.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)

        val badgePlaceable = badgeMeasurable.measure(loose)
        // The inline item gets whatever width the badge leaves on the first line.
        val head = inlineMeasurable.measure(
            loose.copy(maxWidth = (loose.maxWidth - badgePlaceable.width).coerceAtLeast(0)),
        )
        // The below item is measured against the full width, independently of the first line.
        val warning = belowMeasurable.measure(loose)

        val firstH = maxOf(badgePlaceable.height, head.height)
        // With a 60px badge, 100px inline text and a 200px below item, the width is 200. It is
        // then clamped to the constraints.
        val width = maxOf(badgePlaceable.width + head.width, warning.width)
            .coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = (firstH + warning.height)
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width, height) {
            // Both first-line items are centred within firstH. A 20px badge beside 30px text is
            // placed at y = 5.
            badgePlaceable.placeRelative(0, Alignment.CenterVertically.align(badgePlaceable.height, firstH))
            head.placeRelative(
                badgePlaceable.width,
                Alignment.CenterVertically.align(head.height, firstH),
            )
            // The below item starts right under the taller of the two first-line items.
            warning.placeRelative(0, firstH)
        }
    }
}

/** The impersonation facts as full sentences: a name resembling partner
 *  [resembles], and [mimicry] characters hidden from the name. */
fun impersonationReasons(resembles: String?, mimicry: Boolean): List<String> = buildList {
    // The resembled name fills the placeholder. Each fact adds one sentence, so a null name with
    // no mimicry gives an empty list.
    if (resembles != null) add(tr("Nazwa przypomina partnera „{0}”, ale ten autor nie ma certyfikatu Appifi.", resembles))
    if (mimicry) add(tr("Ukryliśmy w nazwie znaki udające znaczek."))
}

/** The full impersonation warning; its reasons come from [impersonationReasons]. */
@Composable
fun ImpersonationBlock(nameResembles: String?, deceptive: Boolean, modifier: Modifier = Modifier) {
    val pal = Hop.c
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        Glyph(G.WARNING, tint = pal.redText, size = 18.dp)
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                tr("Nie jest zweryfikowanym partnerem"),
                style = Hop.t.bodyStrong, color = pal.redText,
            )
            // With no reasons, only the headline and the recognition guidance appear.
            impersonationReasons(nameResembles, deceptive).forEach {
                Text(it, style = Hop.t.bodyS, color = pal.inkSecondary)
            }
            // How to recognise a real partner.
            Text(
                tr("Każdy może wpisać w HOP dowolną nazwę. Prawdziwy partner ma fioletowy znaczek ◆ i kwadratową ikonę."),
                style = Hop.t.bodyS, color = pal.inkSecondary,
            )
        }
    }
}

// ---- Copy helpers ----

fun partnerCategory(code: Int): String = when (code) {
    // Codes 1 to 8 map to fixed labels. Any other value, including 0 and negatives, falls through
    // to the "other" label.
    1 -> tr("Sklep")
    2 -> tr("Gastronomia")
    3 -> tr("Wydarzenia")
    4 -> tr("Usługi")
    5 -> tr("Instytucja publiczna")
    6 -> tr("Transport")
    7 -> tr("Turystyka")
    8 -> tr("Organizacja społeczna")
    else -> tr("Inne")
}

/**
 * Uses the MEDIUM date style for I18n.lang in the default time zone. A new formatter is built on
 * every call, so no instance is shared between threads.
 */
fun partnerDate(ms: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(I18n.lang))
        .format(Date(ms))

/**
 * The fixed pattern gives the day and the abbreviated month name without a year. The month name
 * follows the locale.
 */
fun partnerShortDate(ms: Long): String =
    SimpleDateFormat("d MMM", Locale.forLanguageTag(I18n.lang))
        .format(Date(ms))

/**
 * Pairs a medium date with a short time in the same locale.
 */
fun partnerDateTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag(I18n.lang))
        .format(Date(ms))

/**
 * PartnerChip uses this text as its contentDescription, replacing what its visible children would
 * announce.
 */
fun partnerBadgeA11y(): String = tr("Zweryfikowany partner HOP, certyfikat Appifi")
