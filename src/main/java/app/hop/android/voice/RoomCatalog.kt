package app.hop.android.voice

import app.hop.android.model.Author
import app.hop.core.model.toHex
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.mesh.RoomLabel
import app.hop.mesh.VoiceRoomInfo

/**
 * Builds the Discover rows from the voice-room offers this node has heard.
 *
 * Same-name isolation: a room with the same name as rooms from other hosts
 * carries how many such rooms there are, so two identical names are never
 * mistaken for one.
 */
object RoomCatalog {
    fun build(
        rooms: List<VoiceRoomInfo>,
        authorOf: (String, String) -> Author,
        partnerNames: Collection<String>,
        pinnedKeys: Set<String> = emptySet(),
        hidden: Set<String> = emptySet(),
    ): List<RoomItem> {
        // Closed rooms and hidden hosts are left out.
        val visible = rooms.filterNot { it.payload.closed || it.host.hex() in hidden }

        // Labels are computed once over the whole visible list, then attached by index.
        val labels = RoomLabel.all(visible, partnerNames)

        // A label from the engine overrides the computed one, and only then is the row marked
        // fromEngine.
        val mapped = visible.mapIndexed { index, r ->
            val named = r.label ?: labels[index]
            item(r, named, fromEngine = r.label != null, authorOf)
        }

        // Same-name isolation: rooms sharing a normalized name are told apart
        // by host. Each row counts the distinct other hosts and, if its own host
        // is no partner, names the first partner among them.
        val byName = mapped.groupBy { nameKey(it.announcedName) }
        // Rows are sorted pinned first, then partners, verified hosts, fewest hops, and name
        // ignoring case.
        return mapped
            .map { item ->
                val same = byName[nameKey(item.announcedName)].orEmpty()
                // Rooms from this row's own host are left out, so a host reusing its own name
                // never counts as a clash. Example: hosts A, B, B all naming a room "Café" give
                // every row sameNameCount 2.
                val others = same.filter { it.hostKey != item.hostKey }
                if (others.isEmpty()) return@map item
                val otherHosts = others.distinctBy { it.hostKey }
                item.copy(
                    sameNameCount = otherHosts.size + 1,
                    sameNameAsPartner = if (item.host.partner != null) null
                    else others.firstNotNullOfOrNull { it.host.partner?.displayName },
                    sameNameOther = others.first().host.shown,
                )
            }
            .sortedWith(
                compareBy<RoomItem> { if (it.key in pinnedKeys) 0 else 1 }
                    .thenBy { when {
                        it.host.partner != null -> 0   // paired contacts first
                        it.host.verified -> 1
                        else -> 2
                    } }
                    .thenBy { it.hops }
                    .thenBy { it.name.lowercase() },
            )
    }

    /** Normalized name for same-name detection. */
    fun nameKey(name: String): String = RoomLabel.sameNameKey(name)

    /** How a join would reach this room, given what its payload carries. */
    fun linkOf(p: VoiceRoomPayload): RoomLinkKind = when {
        // A hotspot wins even when addresses are present. SHARED needs both addresses and a port.
        p.hasHotspot -> RoomLinkKind.HOTSPOT
        p.addresses.isNotEmpty() && p.port != null -> RoomLinkKind.SHARED
        else -> RoomLinkKind.P2P_ONLY
    }

    private fun item(
        r: VoiceRoomInfo,
        label: RoomLabel.Label,
        fromEngine: Boolean,
        authorOf: (String, String) -> Author,
    ): RoomItem {
        val p = r.payload
        val hostHex = r.host.hex()
        // The card name, when present, takes precedence over the host name in the payload.
        val author = authorOf(hostHex, r.cardName ?: p.hostName)
        // A warning adopts the official name when one is claimed and not blank;
        // otherwise the announced name is shown, trimmed.
        val danger = label.warning && (fromEngine || author.partner == null)
        // Only a claimed official name that is not blank replaces the announced name. A blank one
        // falls back to the trimmed announcement.
        val shownName = when {
            danger && label.claimsOfficial -> label.name?.takeIf { it.isNotBlank() } ?: p.name.trim()
            danger -> p.name.trim()
            else -> p.name.trim()
        }
        return RoomItem(
            key = keyOf(hostHex, p.roomId.toHex()),
            hostKey = hostHex,
            roomId = p.roomId.toHex(),
            name = shownName,
            announcedName = p.name,
            mode = p.mode,
            joinable = p.joinable,
            passwordProtected = p.passwordProtected,
            direction = p.sharesSourceLocation,
            maxParticipants = p.maxParticipants,
            language = p.language,
            description = p.description,
            link = linkOf(p),
            ssid = p.hotspot?.ssid,
            // A hotspot is available but not carried in the offer itself.
            hotspotViaQr = p.hotspot == null && p.hotspotAvailable,
            participants = p.participants,
            hops = r.hopCount,
            host = author,
            hostId = shortId(r.host.fingerprint()),
            hostIdFull = r.host.fingerprint().uppercase(),
            nameResemblesPartner = if (danger) label.resemblesPartner else null,
            nameMimicry = danger && label.claimsOfficial,
            packet = r.packet.encode(),
            announcedAtMs = r.packet.createdAt,
        )
    }

    /**
     * Host and room id together keep equal room ids from different hosts apart, and pinnedKeys use
     * this form.
     */
    fun keyOf(hostHex: String, roomIdHex: String): String = "$hostHex/$roomIdHex"

    /** First three fingerprint groups, upper-cased. */
    fun shortId(fingerprint: String): String =
        fingerprint.uppercase().split(' ').take(3).joinToString(" ")
}
