/*
 * Turns a MySos record into newline-separated key=value text and back; encode writes the version
 * key first and leaves out null optional fields, while decode accepts only version 1 and returns
 * null instead of throwing on any missing required key or unparsable number.
 */
package app.hop.android.real

import app.hop.android.model.MySos
import app.hop.core.model.GeoPoint
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Serialises [MySos] as URL-encoded `key=value` lines, versioned by `v`.
 */
object MySosCodec {

    fun encode(s: MySos): String = buildMap {
        put("v", "1")
        put("id", s.id)
        put("at", s.atSec.toString())
        s.text?.let { put("text", it) }
        s.reach?.let { put("reach", it.toString()) }
        put("farthest", s.farthestHops.toString())
        s.cancelledAtSec?.let { put("cancelled", it.toString()) }
        s.location?.let {
            put("lat", it.latE7.toString())
            put("lon", it.lonE7.toString())
            it.accuracyMeters?.let { a -> put("acc", a.toString()) }
        }
        s.locatedAtMs?.let { put("locatedAt", it.toString()) }
        // An empty list encodes as an empty value, and decode then falls back to a one-element
        // list holding the id.
        put("packets", s.packetIds.joinToString(","))
        put("sharing", s.sharing.toString())
        put("updates", s.updatesSent.toString())
        put("contacts", s.contactsNotified.toString())
    }.entries.joinToString("\n") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

    fun decode(text: String?): MySos? = runCatching {
        if (text.isNullOrBlank()) return null
        // URL encoding turns any '=' or newline inside a value into %3D or %0A, so splitting each
        // line at its first '=' stays unambiguous; a repeated key keeps its last value.
        val map = text.lines().filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (map["v"] != "1") return null
        MySos(
            id = map.getValue("id"),
            atSec = map.getValue("at").toLong(),
            text = map["text"],
            reach = map["reach"]?.toInt(),
            farthestHops = map["farthest"]?.toInt() ?: 0,
            cancelledAtSec = map["cancelled"]?.toLong(),
            location = map["lat"]?.let {
                // A lat without lon makes getValue throw, and runCatching turns that into a null
                // result.
                GeoPoint(it.toInt(), map.getValue("lon").toInt(), map["acc"]?.toInt())
            },
            locatedAtMs = map["locatedAt"]?.toLong(),
            packetIds = map["packets"]?.split(',')?.filter { it.isNotEmpty() }
                ?.takeIf { it.isNotEmpty() } ?: listOf(map.getValue("id")),
            sharing = map["sharing"] == "true",
            updatesSent = map["updates"]?.toInt() ?: 0,
            contactsNotified = map["contacts"]?.toInt() ?: 0,
        )
    }.getOrNull()
}
