package app.hop.android.voice

import app.hop.core.model.RandomSource
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.RoomPassword
import java.util.Base64

/**
 * Pure logic behind the create-room sheet: validation, headcount options, the language label,
 * the room payload and a small codec for recent drafts. A recent draft never keeps its password.
 */
object RoomDrafts {

  /** Shortest password accepted, after trimming. */
  const val PASSWORD_MIN = 4

  /** Amber from here; red above [NAME_MAX]. */
  const val NAME_AMBER_FROM = 36
  const val NAME_MAX = 40
  const val DESCRIPTION_MAX = 120

  const val MAX_RECENT = 3

  /** The headcount choices offered for a mode. */
  fun maxOptions(mode: Int): List<Int> =
    if (mode == VoiceRoomPayload.MODE_PTT) listOf(5, 10, 15) else listOf(10, 20, 30, 50)

  /** The default headcount for a mode: 15 for mode 1, otherwise 50. */
  fun defaultMax(mode: Int): Int =
    if (mode == VoiceRoomPayload.MODE_PTT) RoomDraft.DEFAULT_PTT else RoomDraft.DEFAULT_BROADCAST

  /** Switching mode keeps the headcount when the new mode offers it, else takes the mode's default. */
  fun withMode(d: RoomDraft, mode: Int): RoomDraft =
    d.copy(
      mode = mode,
      maxPeople = if (d.maxPeople in maxOptions(mode)) d.maxPeople else defaultMax(mode),
    )

  /**
   * Everything that stands between the draft and a valid room — an empty set is exactly
   * `canCreate`.
   */
  fun problems(d: RoomDraft): Set<DraftProblem> =
    buildSet {
      val name = d.name.trim()
      if (name.isEmpty()) add(DraftProblem.NAME_EMPTY)
      else if (name.length > NAME_MAX) add(DraftProblem.NAME_TOO_LONG)
      if (d.passwordOn) {
        val password = d.password.trim()
        if (password.length < PASSWORD_MIN) add(DraftProblem.PASSWORD_SHORT)
        val parsed = RoomPassword.of(password)
        parsed?.wipe()
        // A password that meets the minimum but that RoomPassword.of rejects is reported as too
        // long, while a short one is reported only as short. The parsed value serves only this
        // check and is wiped at once.
        if (parsed == null && password.length >= PASSWORD_MIN) add(DraftProblem.PASSWORD_TOO_LONG)
      }
      if (d.description.trim().length > DESCRIPTION_MAX) add(DraftProblem.DESCRIPTION_TOO_LONG)
      // A language was typed but does not make a valid label.
      val typed = d.languageFrom != null || d.languageTo != null
      // A draft with no language on either side is not a problem, because an empty label is
      // allowed.
      if (language(d.languageFrom, d.languageTo) == null && typed) add(DraftProblem.LANGUAGE)
    }

  /** True when the draft has no problems. */
  fun canCreate(d: RoomDraft): Boolean = problems(d).isEmpty()

  private fun languageCode(raw: String?): String? {
    // Input such as " en " becomes "EN", and a blank side counts as not given.
    val code = raw?.trim()?.uppercase().orEmpty()
    return code.ifEmpty { null }
  }

  /** A code is two or three capital letters and nothing else; a missing code passes. */
  private fun isLanguageCode(code: String?): Boolean =
    code == null || (code.length in 2..3 && code.all { it in 'A'..'Z' })

  /**
   * The language label: "EN", or "EN→ZH" when both sides are given. Null when neither side is
   * given or a code is invalid.
   */
  fun language(from: String?, to: String?): String? {
    val a = languageCode(from)
    val b = languageCode(to)
    if (a == null && b == null) return null
    if (!isLanguageCode(a) || !isLanguageCode(b)) return null
    val label = if (a != null && b != null) "$a→$b" else a ?: b
    return if ((label?.length ?: 0) <= 16) label else null
  }

  private val URL_ENCODER: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
  private val URL_DECODER: Base64.Decoder = Base64.getUrlDecoder()

  /**
   * A fresh six-digit password drawn from [random]: eight bytes folded into a non-negative long
   * and reduced to 000000–999999.
   */
  fun generatePassword(random: RandomSource): String {
    val bytes = random.nextBytes(8)
    var value = 0L
    // Masking with 0xFF stops a negative byte from sign-extending over the bits already folded in.
    for (b in bytes) value = (value shl 8) or (b.toLong() and 0xFF)
    // Shifting right by one clears the sign bit, so the value lies in 0..2^63-1 and the remainder
    // in 0..999999; a remainder of 42 pads to "000042".
    val code = (value ushr 1) % 1_000_000L
    return code.toString().padStart(6, '0')
  }

  /**
   * Assemble the payload for an open room from the draft, with name, description, headcount,
   * addresses and service name clamped to their limits.
   */
  fun payload(
    d: RoomDraft,
    roomId: ByteArray,
    openedAt: Long,
    addresses: List<ByteArray>,
    port: Int?,
    serviceName: String?,
    hotspot: VoiceRoomPayload.Hotspot?,
    hostName: String = "HOP",
  ): VoiceRoomPayload =
    VoiceRoomPayload(
      roomId = roomId,
      name = d.name.trim().take(NAME_MAX),
      hostName = hostName.ifBlank { "HOP" },
      mode = d.mode,
      passwordProtected = d.passwordOn,
      sharesSourceLocation = d.shareLocation,
      maxParticipants = d.maxPeople.coerceIn(1, 1024),
      openedAt = openedAt,
      description = d.description.trim().ifEmpty { null }?.take(DESCRIPTION_MAX),
      language = language(d.languageFrom, d.languageTo),
      addresses = addresses.take(4),
      port = port.takeIf { addresses.isNotEmpty() || it != null },
      serviceName = serviceName.orEmpty().takeIf { it.isNotEmpty() }?.let { serviceNameFit(it) },
      hotspot = hotspot,
    )

  /** Drops trailing characters until the UTF-8 form fits in 63 bytes. */
  fun serviceNameFit(name: String): String {
    var out = name
    // Trimming goes one char at a time, so a 70-character ASCII name ends at 63.
    while (out.encodeToByteArray().size > 63) out = out.dropLast(1)
    return out
  }

  /**
   * Recent drafts with the password stripped, capped at [MAX_RECENT]. [encodeRecent] turns them
   * into a string; [decodeRecent] skips rows it cannot read.
   */
  fun remember(recent: List<RoomDraft>, d: RoomDraft): List<RoomDraft> =
    (listOf(d.copy(password = "")) +
      recent.filterNot { it.name.trim() == d.name.trim() && it.mode == d.mode })
    .take(MAX_RECENT)

  /**
   * The password is never among the fields. Each field is base64url-encoded, fields are joined by
   * '.' and rows by newlines.
   */
  fun encodeRecent(list: List<RoomDraft>): String =
    list.take(MAX_RECENT).joinToString("\n") { d ->
      arrayOf(
        d.name, d.mode.toString(),
        d.passwordOn.toString(), d.shareLocation.toString(),
        d.languageFrom.orEmpty(), d.languageTo.orEmpty(),
        d.description, d.maxPeople.toString(),
        d.link.name, d.hotspotInNearby.toString(),
      ).joinToString(".") { URL_ENCODER.encodeToString(it.encodeToByteArray()) }
    }

  fun decodeRecent(text: String?): List<RoomDraft> =
    buildList {
      // Null text yields an empty list.
      for (line in text.orEmpty().lines()) {
        // One malformed row must not take the rest down.
        val f = runCatching {
          // The URL-safe alphabet has no '.', so splitting cannot cut inside a field, and an empty
          // field decodes to "". A bad segment throws and drops only this row.
          line.split('.').map { URL_DECODER.decode(it).decodeToString() }
        }.getOrNull()
        // Rows of nine fields are still read, and the tenth field, hotspotInNearby, then falls
        // back to false.
        val draft = if (f != null && f.size >= 9) {
          // Any mode other than 0 or 1 becomes 0, and the headcount is then checked against that
          // mode's options.
          val mode = f[1].toIntOrNull()?.takeIf { it == 0 || it == 1 } ?: 0
          RoomDraft(
            name = f[0].take(NAME_MAX),
            mode = mode,
            passwordOn = f[2] == "true",
            password = "",
            shareLocation = f[3] != "false",
            languageFrom = f[4].ifEmpty { null },
            languageTo = f[5].ifEmpty { null },
            description = f[6].take(DESCRIPTION_MAX),
            maxPeople = f[7].toIntOrNull()
              ?.takeIf { it in maxOptions(mode) } ?: defaultMax(mode),
            link = LinkChoice.entries.find { it.name == f[8] } ?: LinkChoice.AUTO,
            hotspotInNearby = f.getOrNull(9) == "true",
          ).takeIf { it.name.isNotBlank() }
        } else {
          null
        }
        if (draft != null) add(draft)
      }
    }.take(MAX_RECENT)
}
