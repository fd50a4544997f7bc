package app.hop.mesh

import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerNames

/**
 * Назва кімнати для відображення з попередженнями про схожість на партнерів
 * і про дублікати назв.
 */
object RoomLabel {

    /** Мітка для відображення назви кімнати. */
    data class Label(
        val name: String,
        /** Чи показувати попередження. */
        val warning: Boolean,
        /** Ім'я партнера, на якого схожа назва, якщо є. */
        val resemblesPartner: String?,
        /** Назва видає себе за офіційну. */
        val claimsOfficial: Boolean,
        /** Кімната носить назву іншої кімнати, яка зараз знаходиться в межах діапазону. */
        val duplicateName: Boolean,
        /** Скільки кімнат поділяють цю назву (кімната + решта). */
        val sameNameCount: Int,
    )

    /**
     * @param nearby кімнати поблизу; сама [room] серед них не рахується.
     */
    fun of(
        room: VoiceRoomInfo,
        nearby: Collection<VoiceRoomInfo>,
        partnerNames: Collection<String>,
    ): Label {
        /**
         * Matching host and room id contents means the room itself, so it is excluded and never
         * counted as its own duplicate.
         */
        val others = nearby.filter { it.host != room.host || !it.roomId.contentEquals(room.roomId) }
        return of(
            name = room.payload.name,
            hostPartner = room.partner,
            otherNames = others.map { it.payload.name },
            partnerNames = partnerNames,
        )
    }

    /** Основна форма: за назвою, а не за кімнатою. */
    fun of(
        name: String,
        hostPartner: PartnerCert?,
        otherNames: Collection<String>,
        partnerNames: Collection<String>,
    ): Label {
        // Counts the room itself plus every other name with the same key; two rooms both named
        // "Lobby" give 2.
        val sameNameCount = 1 + otherNames.count { sameNameKey(it) == sameNameKey(name) }

        return if (hostPartner != null) {
            // Хост уже партнер: перевіряємо лише схожість на інших партнерів.
            val ownKey = PartnerNames.normalize(hostPartner.displayName)
            // The host's own partner name is excluded, so a partner room using its own name is not
            // flagged.
            val otherPartners = partnerNames.filter { PartnerNames.normalize(it) != ownKey }
            // The resemblance check wins; the contains check runs only when it finds nothing.
            val imitated = PartnerNames.looksLike(name, otherPartners)
                ?: PartnerNames.containsPartnerName(name, otherPartners)
            // A partner host never gets the official-claim flag.
            Label(name, imitated != null, imitated, false, sameNameCount > 1, sameNameCount)
        } else {
            val imitated = PartnerNames.looksLike(name, partnerNames)
                ?: PartnerNames.containsPartnerName(name, partnerNames)
            val claims = PartnerNames.mimicsBadge(name) || claimsOrganizer(name)
            // Для назви, що видає себе за офіційну, прибираємо імітацію,
            // якщо після цього щось лишається.
            val shown = if (claims) PartnerNames.stripMimicry(name).ifEmpty { name } else name
            Label(shown, imitated != null || claims, imitated, claims, sameNameCount > 1, sameNameCount)
        }
    }

    /**
     * Мітки для всіх кімнат набору; дублікати рахуються в межах набору.
     */
    fun all(rooms: List<VoiceRoomInfo>, partnerNames: Collection<String>): List<Label> {
        val counts = rooms.groupingBy { sameNameKey(it.payload.name) }.eachCount()
        // Duplicates come from counts over the whole set, so each room is labelled with no other
        // names and its count fields are then replaced.
        return rooms.map { room ->
            val base = of(room.payload.name, room.partner, emptyList(), partnerNames)
            // Counts include the room itself, so a unique name gives 1 and no duplicate flag.
            val dup = counts.getOrDefault(sameNameKey(room.payload.name), 1)
            base.copy(duplicateName = dup > 1, sameNameCount = dup)
        }
    }

    /**
     * Ключ для порівняння назв: нормалізована назва, а якщо вона порожня —
     * назва в нижньому регістрі зі стиснутими пробілами й нульовим символом на початку.
     */
    fun sameNameKey(name: String): String =
        PartnerNames.normalize(name).ifEmpty {
            "\u0000" + name.trim().lowercase().split(Regex("\\s+")).joinToString(" ")
        }

    /**
     * Чи містить нормалізована назва слово на кшталт «організатор» або назву застосунку.
     */
    private fun claimsOrganizer(name: String): Boolean {
        val normalized = PartnerNames.normalize(name)
        if (normalized.isEmpty()) return false
        return ORGANIZER_WORDS.any { normalized.contains(it) }
    }

    private val ORGANIZER_WORDS = listOf(
        "organizator", "organiser", "organizer", "veranstalter", "organisateur",
        "organizador", "organizzator",
        "організатор", "организатор",
        "appifi", "hopapp", "kanalhop", "hopchannel",
    ).map { PartnerNames.normalize(it) }.distinct()
}
